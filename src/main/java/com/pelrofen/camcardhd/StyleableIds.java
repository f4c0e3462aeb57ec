/*
 * Holds public constant int arrays of attribute ids, from one to eight entries long, named by
 * entry count and grouped as the literals list them.
 */
package com.pelrofen.camcardhd;

public final class StyleableIds
{
        /**
         * The final modifier fixes only the reference, not the contents: a write to any element
         * changes it for every reader of these fields.
         */
        public static final int[] singleAttr = new int[] { 2130771968 };
        public static final int[] pairAttrs = new int[] { 2130771973, 2130771974 };
        public static final int[] quadAttrs = new int[] { 2130771973, 2130771975, 2130771976, 2130771977 };
        public static final int[] septetAttrs = new int[] { 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989 };
        public static final int[] quadAttrsB = new int[] { 2130771969, 2130771970, 2130771971, 2130771972 };
        public static final int[] androidAttrs = new int[] { 16843039, 16843040, 16843062, 16843063, 16843064, 16843068, 16843071, 16843072 };
        public static final int[] androidPairAttrs = new int[] { 16843074, 16843075 };
        public static final int[] quadAttrsC = new int[] { 2130771978, 2130771979, 2130771980, 2130771981 };
        public static final int[] androidSingleAttr = new int[] { 16842803 };
        public static final int[] singleAttrB = new int[] { 2130771982 };
}
