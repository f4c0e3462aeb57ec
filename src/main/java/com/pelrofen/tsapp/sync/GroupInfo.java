/*
 * Parses CRLF-separated key=value text into a group's name, description and version. Photo-Android
 * and Color keys are recognised but not kept, and other keys are ignored.
 */
package com.pelrofen.tsapp.sync;

public class GroupInfo {
    public String name;
    public String description;
    public String version;
    
    public static GroupInfo parse(String string){
        GroupInfo group = new GroupInfo();
        String[] lines = string.split("\r\n");
        for(String l : lines){
            // Splits on every '=', so only the text before a second '=' becomes the value:
            // Name=a=b gives a. A line without '=' gives an empty value.
            String[] value = l.split("=");
            String key = value[0];
            String theValue = "";
            if(value.length>1)
                theValue = value[1];
            if(key.equals("Version")){
                group.version = theValue;
            }else if (key.equals("Name")){
                group.name = theValue;
            }else if (key.equals("Photo-Android")){
                // not stored
            }else if (key.equals("Color")){
                // not stored
            }else if (key.equals("Description")){
                group.description = theValue;
                // Escaped \n pairs in the text become real newlines.
                group.description = group.description.replace("\\n", "\n");
            }
        }
        return group;
    }

    @Override
    public String toString() {
        return "Group:{name:"+name+"}";
    }
}
