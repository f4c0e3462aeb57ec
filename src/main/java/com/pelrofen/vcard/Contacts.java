package com.pelrofen.vcard;

/**
 * Keys of the name map given to VCardBuilder.appendNameProperties, and the item types VCardEntry
 * assigns. VCardFieldExtractor reads the type constants by reflection, by class and field name.
 */
public class Contacts
{
  /**
   * Name map keys, numbered like the name row's data columns. Callers use 7 for the prefix and 8
   * for the suffix.
   */
  public static class StructuredName
  {
    public static final int DISPLAY_NAME = 1;
    public static final int GIVEN_NAME = 2;
    public static final int FAMILY_NAME = 3;
    public static final int MIDDLE_NAME = 5;
  }
  
  public static class Phone
  {
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_WORK = 3;
    public static final int TYPE_FAX_WORK = 4;
  }
  
  public static class Email
  {
    public static final int TYPE_WORK = 2;
  }
  
  public static class Website
  {
    public static final int TYPE_WORK = 5;
  }
  
  public static class Organization
  {
    public static final int TYPE_WORK = 1;
  }
  
  public static class StructuredPostal
  {
    public static final int TYPE_WORK = 2;
  }
}
