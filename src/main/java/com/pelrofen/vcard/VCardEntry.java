/*
 * Collects the properties of one parsed vCard into a contact record and exposes them through
 * getters. A parser hands each property to addProperty as a Property holding its name, parameter
 * map, value list and optional bytes. addProperty dispatches on the name: structured values go
 * into typed lists of BaseData subclasses, scalar values go into string or number members, and
 * anything unrecognized except AUTHOR is appended to a raw text buffer. Most lists are created on
 * first add, so their getters return null until something of that kind arrives. After the last
 * property, consolidateFields derives the display name; getDisplayName also derives it on demand
 * while it is still null.
 */
package com.pelrofen.vcard;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VCardEntry
{
  private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
  private static final int DEFAULT_ORGANIZATION_TYPE = 1;
  private static final String GOOGLE_MY_CONTACTS_GROUP = "System Group: My Contacts";
  private static final String LOG_TAG = "VCardEntry";
  /**
   * Maps IM property names to protocol codes. addProperty checks this table before the X-IS-IM
   * branch, so any property name found here is stored as an IM address with the mapped protocol.
   */
  private static final Map sImMap = new HashMap();
  /**
   * Shared unmodifiable empty list that handleOrgValue substitutes for a null organization list,
   * so its size switch never sees null.
   */
  private static final List sEmptyList;
  /**
   * Set together with mLatitude and mLongitude, either from an X-IS-GPS-CREATE property or from
   * setExchangeGPSLocation; all three stay 0 until then.
   */
  private float mAccuracy;
  private List mAndroidCustomPropertyList;
  private int mAngle;
  /**
   * Holds EventData from both ANNIVERSARY and X-ANNIVERSARY properties, appended through addEvent
   * in arrival order.
   */
  private List mAnniversary;
  private int mBackAngle;
  private String mBackPhoto;
  private String mBirthday;
  private String mCardPhoto;
  /**
   * Defaults to 1 and is replaced by a parsable X-IS-SOURCE value or by setCardSource.
   */
  private int mCardSource = 1;
  /**
   * This and mCardSourceUid stay null unless an X-IS-SOURCE-ID property with exactly two
   * components arrives or setSourceId is called.
   */
  private String mCardSourceCid = null;
  private String mCardSourceUid = null;
  private String mCardState;
  private String mCardTemplate;
  private String mCardURL;
  private String mCid;
  private String mCloudCheckOwner;
  private int mCloudState = 0;
  private String mCorpSort;
  /**
   * Null means not yet derived. constructDisplayName never leaves it null, but addDisplayNames can
   * set it to anything, including null, which makes the next getDisplayName derive it again.
   */
  private String mDisplayName;
  private List mEmailList;
  /**
   * Filled by FN, or by NAME only while no formatted name exists yet, so FN wins whichever of the
   * two arrives first.
   */
  private String mFormattedName;
  /**
   * Comma-joined group ids. addGID appends to it, while an X-IS-GID property replaces the whole
   * string.
   */
  private String mGidList;
  private List mImList;
  private String mInfo;
  private double mLatitude;
  private double mLongitude;
  private String mMyCardIndex;
  /**
   * Created with the entry so the name getters can read its fields directly; the parts stay null
   * until an N property or addNames sets them.
   */
  private VCardEntry.NameData mNameData = new VCardEntry.NameData();
  private List mNickNameList;
  private List mNoteList;
  private List mOrganizationList;
  private List mPhoneList;
  private String mPhoneticFamilyName;
  private String mPhoneticFullName;
  /**
   * Comes from SORT-STRING, or from a SOUND value whose single component does not split into two
   * or three parts; consolidateFields trims it.
   */
  private String mPhoneticGivenName;
  private String mPhoneticMiddleName;
  private List mPhotoList;
  private String mPid;
  private List mPostalList;
  private String mPyCorp;
  private String mPyFamilyName;
  private String mPyGivenName;
  private List mSNSList;
  private String mTSUID;
  private String mTimeCreate;
  /**
   * Created on the first unhandled property; each such property becomes one CRLF-terminated line
   * of the form NAME;TYPE...:value.
   */
  private StringBuilder mUnknownData;
  /**
   * Fixed at construction. It is passed to the VCardUtils and VCardConfig helpers that split
   * values, decide phone number formatting, detect version 3.0 and pick the address order.
   */
  private final int mVCardType;
  private List mWebsiteList;
  
  /**
   * Runs once when the class loads, so the IM table and the empty list exist before any instance
   * uses them.
   */
  static
  {
    sImMap.put("X-AIM", Integer.valueOf(1));
    sImMap.put("X-MSN", Integer.valueOf(2));
    sImMap.put("X-YAHOO", Integer.valueOf(3));
    sImMap.put("X-ICQ", Integer.valueOf(7));
    sImMap.put("X-JABBER", Integer.valueOf(8));
    sImMap.put("X-SKYPE-USERNAME", Integer.valueOf(4));
    sImMap.put("X-GOOGLE-TALK", Integer.valueOf(6));
    sImMap.put("X-GOOGLE-TALK", Integer.valueOf(6));
    sImMap.put("X-QQ", Integer.valueOf(5));
    sEmptyList = Collections.unmodifiableList(new ArrayList(0));
  }
  
  public VCardEntry()
  {
    // Delegates with a fixed default type value; use the other constructor when the caller knows
    // the vCard type.
    this(-1073741824);
  }
  
  public VCardEntry(int vCardType)
  {
    this.mVCardType = vCardType;
  }
  
  /**
   * Appends each value that is neither null nor empty, in argument order; a null array adds
   * nothing. Numbers turned into text with "" + value are never empty, so they are always kept: an
   * angle of 0 adds "0".
   */
  private void addStrsToMemberStrings(List list, String... values)
  {
    if (values == null) {
      return;
    }
    int count = values.length;
    int i = 0;
    while (i < count)
    {
      String value = values[i];
      if ((value != null) && (!"".equals(value))) {
        list.add(value);
      }
      i += 1;
    }
  }
  
  /**
   * Builds one phonetic string by splitting the first SORT-AS value with VCardUtils and
   * concatenating the parts with no separator. If the value splits into A and B, the result is AB.
   * Returns null when the parameter is absent or has no values. Further SORT-AS values are only
   * logged.
   */
  private String buildSinglePhoneticNameFromSortAsParam(Map paramMap)
  {
    Collection sortAsCollection = (Collection)paramMap.get("SORT-AS");
    if ((sortAsCollection == null) || (sortAsCollection.size() == 0)) {
      return null;
    }
    if (sortAsCollection.size() > 1) {
      Log.w("VCardEntry", "Incorrect multiple SORT_AS parameters detected: " + Arrays.toString(sortAsCollection.toArray()));
    }
    List sortNames = VCardUtils.constructListFromValue((String)sortAsCollection.iterator().next(), this.mVCardType);
    StringBuilder builder = new StringBuilder();
    Iterator iterator = sortNames.iterator();
    while (iterator.hasNext()) {
      builder.append((String)iterator.next());
    }
    return builder.toString();
  }
  
  /**
   * Picks the display name by priority: the formatted name; else the structured name, if a family
   * or given part is present; else the phonetic name, if a phonetic family or given part is
   * present; else the first email, phone, postal address or organization. Prefix, middle or suffix
   * alone do not count as a structured name.
   */
  private void constructDisplayName()
  {
    if (!TextUtils.isEmpty(this.mFormattedName))
    {
      this.mDisplayName = this.mFormattedName;
    }
    else if ((TextUtils.isEmpty(this.mNameData.familyName)) && (TextUtils.isEmpty(this.mNameData.givenName)))
    {
      // Only the phonetic family and given parts are tested, so a phonetic middle name on its own
      // falls through to the contact-data fallbacks.
      if ((TextUtils.isEmpty(this.mPhoneticFamilyName)) && (TextUtils.isEmpty(this.mPhoneticGivenName)))
      {
        // No name at all: fall back to the first email, phone, address or organization
        if ((this.mEmailList != null) && (this.mEmailList.size() > 0)) {
          this.mDisplayName = ((VCardEntry.EmailData)this.mEmailList.get(0)).data;
        } else if ((this.mPhoneList != null) && (this.mPhoneList.size() > 0)) {
          this.mDisplayName = ((VCardEntry.PhoneData)this.mPhoneList.get(0)).data;
        } else if ((this.mPostalList != null) && (this.mPostalList.size() > 0)) {
          this.mDisplayName = ((VCardEntry.PostalData)this.mPostalList.get(0)).getFormattedAddress(this.mVCardType);
        } else if ((this.mOrganizationList != null) && (this.mOrganizationList.size() > 0)) {
          this.mDisplayName = ((VCardEntry.OrganizationData)this.mOrganizationList.get(0)).getFormattedString();
        }
      }
      else
      {
        this.mDisplayName = VCardUtils.constructNameFromElements(this.mVCardType, this.mPhoneticFamilyName, this.mPhoneticMiddleName, this.mPhoneticGivenName);
      }
    }
    else
    {
      this.mDisplayName = VCardUtils.constructNameFromElements(this.mVCardType, this.mNameData.familyName, this.mNameData.middleName, this.mNameData.givenName, this.mNameData.prefix, this.mNameData.suffix);
    }
    // Guarantees a non-null result, so getDisplayName stops re-deriving and isIgnorable can call
    // length() on it safely.
    if (this.mDisplayName == null) {
      this.mDisplayName = "";
    }
  }
  
  /**
   * Adds the whole split value as one element, so mAndroidCustomPropertyList is a list of lists
   * with one inner list per X-ANDROID-CUSTOM property.
   */
  private void handleAndroidCustomProperty(List customPropertyList)
  {
    if (this.mAndroidCustomPropertyList == null) {
      this.mAndroidCustomPropertyList = new ArrayList();
    }
    this.mAndroidCustomPropertyList.add(customPropertyList);
  }
  
  /**
   * Copies the first value of each of the five X- parameters onto the data object. A parameter
   * that is absent sets its field to null, overwriting anything stored there earlier.
   */
  private void handleExtraParam(VCardEntry.BaseData data, Map paramMap)
  {
    String pos = loadExtraParam(paramMap, "X-POS");
    String id = loadExtraParam(paramMap, "X-ID");
    String edit = loadExtraParam(paramMap, "X-EDIT");
    String hash = loadExtraParam(paramMap, "X-HASH");
    String location = loadExtraParam(paramMap, "X-LOCATION");
    data.setEdit(edit);
    data.setHash(hash);
    data.setId(id);
    data.setLocation(location);
    data.setPos(pos);
  }
  
  /**
   * Maps N components by position: family, given, middle, prefix, suffix. SORT-AS is handled
   * first, even when the component list turns out to be null or empty. Components after the fifth
   * are ignored.
   */
  private void handleNProperty(List elems, Map paramMap)
  {
    tryHandleSortAsName(paramMap);
    if (elems == null) {
      return;
    }
    int size = elems.size();
    if (size < 1) {
      return;
    }
    if (size > 5) {
      size = 5;
    }
    // Extra parameters attach to mNameData only when at least one component exists, because the
    // early returns above skip this line.
    handleExtraParam(this.mNameData, paramMap);
    // Cases fall through on purpose
    switch (size)
    {
    case 5: 
      this.mNameData.suffix = ((String)elems.get(4));
    case 4: 
      this.mNameData.prefix = ((String)elems.get(3));
    case 3: 
      this.mNameData.middleName = ((String)elems.get(2));
    case 2: 
      this.mNameData.givenName = ((String)elems.get(1));
      break;
    default: 
      break;
    }
    this.mNameData.familyName = ((String)elems.get(0));
  }
  
  /**
   * Splits ORG components into a company (the first) and a department (all the rest joined by
   * single spaces): Corp;Sales;East gives company Corp and department Sales East. The values fill
   * the first existing organization that has neither company nor department, such as one made by
   * handleTitleValue; only when none exists is a new organization appended.
   */
  private void handleOrgValue(int type, String label, List orgList, Map paramMap, boolean isPrimary)
  {
    String phoneticName = buildSinglePhoneticNameFromSortAsParam(paramMap);
    if (orgList == null) {
      orgList = sEmptyList;
    }
    int size = orgList.size();
    String organizationName;
    String departmentName;
    switch (size)
    {
    case 0: 
      organizationName = "";
      departmentName = null;
      break;
    case 1: 
      organizationName = (String)orgList.get(0);
      departmentName = null;
      break;
    default: 
      organizationName = (String)orgList.get(0);
      StringBuilder builder = new StringBuilder();
      int i = 1;
      while (i < size)
      {
        if (i > 1) {
          builder.append(' ');
        }
        builder.append((String)orgList.get(i));
        i += 1;
      }
      departmentName = builder.toString();
      break;
    }
    if (this.mOrganizationList != null)
    {
      Iterator iterator = this.mOrganizationList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.OrganizationData organizationData = (VCardEntry.OrganizationData)iterator.next();
        // An existing organization is filled in place: its type, label and phonetic name are left
        // as they were, and only company, department and the primary flag change.
        if ((organizationData.companyName == null) && (organizationData.departmentName == null))
        {
          organizationData.companyName = organizationName;
          organizationData.departmentName = departmentName;
          organizationData.isPrimary = isPrimary;
          return;
        }
      }
    }
    addNewOrganization(type, label, organizationName, departmentName, null, phoneticName, isPrimary);
  }
  
  /**
   * Fills the phonetic name from a SOUND value, but only when no phonetic part is set yet, so
   * SORT-AS and the X-PHONETIC properties take precedence if they came first. Positional order is
   * family, given, middle, which differs from the N order.
   */
  private void handlePhoneticNameFromSound(List elems)
  {
    if ((!TextUtils.isEmpty(this.mPhoneticFamilyName)) || (!TextUtils.isEmpty(this.mPhoneticMiddleName)) || (!TextUtils.isEmpty(this.mPhoneticGivenName))) {
      return;
    }
    if (elems == null) {
      return;
    }
    int size = elems.size();
    if (size < 1) {
      return;
    }
    if (size > 3) {
      size = 3;
    }
    // When only the first of up to three components has text, that text is treated as the whole
    // name separated by spaces.
    if (((String)elems.get(0)).length() > 0)
    {
      boolean onlyFirstElemIsNonEmpty = true;
      int i = 1;
      while (i < size)
      {
        if (((String)elems.get(i)).length() > 0)
        {
          onlyFirstElemIsNonEmpty = false;
          break;
        }
        i += 1;
      }
      if (onlyFirstElemIsNonEmpty)
      {
        // A single value holds the whole phonetic name separated by spaces
        String[] namesArray = ((String)elems.get(0)).split(" ");
        int nameArrayLength = namesArray.length;
        // Yamada Taro splits into two parts: family Yamada, given Taro. Any other part count, such
        // as one word or four, stores the text unsplit as the phonetic full name. Two adjacent
        // spaces create an empty part, which changes the count.
        if (nameArrayLength == 3)
        {
          this.mPhoneticFamilyName = namesArray[0];
          this.mPhoneticMiddleName = namesArray[1];
          this.mPhoneticGivenName = namesArray[2];
          return;
        }
        if (nameArrayLength == 2)
        {
          this.mPhoneticFamilyName = namesArray[0];
          this.mPhoneticGivenName = namesArray[1];
          return;
        }
        this.mPhoneticFullName = ((String)elems.get(0));
        return;
      }
    }
    // Positional path: three components set middle and then given, and the family part always
    // comes from the first component, even when that is empty.
    switch (size)
    {
    case 3: 
      this.mPhoneticMiddleName = ((String)elems.get(2));
    case 2: 
      this.mPhoneticGivenName = ((String)elems.get(1));
      break;
    default: 
      break;
    }
    this.mPhoneticFamilyName = ((String)elems.get(0));
  }
  
  /**
   * Gives the title to the first organization that has none; otherwise appends a new type-1
   * organization holding only the title.
   */
  private void handleTitleValue(String title)
  {
    if (this.mOrganizationList != null)
    {
      Iterator iterator = this.mOrganizationList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.OrganizationData organizationData = (VCardEntry.OrganizationData)iterator.next();
        if (organizationData.titleName == null)
        {
          organizationData.titleName = title;
          return;
        }
      }
    }
    addNewOrganization(1, null, null, null, title, null, false);
  }
  
  /**
   * Joins the values with ";": a, b, c gives a;b;c. A single element is returned as it is, and an
   * empty list gives "".
   */
  private String listToString(List list)
  {
    int size = list.size();
    if (size > 1)
    {
      StringBuilder builder = new StringBuilder();
      Iterator iterator = list.iterator();
      int i = 0;
      while (iterator.hasNext())
      {
        builder.append((String)iterator.next());
        if (i < size - 1) {
          builder.append(";");
        }
        i += 1;
      }
      return builder.toString();
    }
    if (size == 1) {
      return (String)list.get(0);
    }
    return "";
  }
  
  /**
   * Returns the first value of the named parameter, or null when the parameter is missing or has
   * no values; later values are ignored.
   */
  private String loadExtraParam(Map paramMap, String paramName)
  {
    Collection values = (Collection)paramMap.get(paramName);
    if (values != null)
    {
      Iterator iterator = values.iterator();
      if (iterator.hasNext()) {
        return (String)iterator.next();
      }
    }
    return null;
  }
  
  /**
   * True only when the structured, formatted and every phonetic name part are all empty.
   */
  private boolean nameFieldsAreEmpty()
  {
    return (this.mNameData.isEmpty()) && (TextUtils.isEmpty(this.mFormattedName)) && (TextUtils.isEmpty(this.mPhoneticFamilyName)) && (TextUtils.isEmpty(this.mPhoneticMiddleName)) && (TextUtils.isEmpty(this.mPhoneticGivenName)) && (TextUtils.isEmpty(this.mPhoneticFullName));
  }
  
  /**
   * Fills the phonetic family, given and middle parts from the first SORT-AS value. For version
   * 3.0 entries that already have a phonetic part it keeps them; for every other version the
   * SORT-AS value replaces what is there.
   */
  private void tryHandleSortAsName(Map paramMap)
  {
    if ((VCardConfig.isVersion30(this.mVCardType)) && ((!TextUtils.isEmpty(this.mPhoneticFamilyName)) || (!TextUtils.isEmpty(this.mPhoneticMiddleName)) || (!TextUtils.isEmpty(this.mPhoneticGivenName)))) {
      return;
    }
    Collection sortAsCollection = (Collection)paramMap.get("SORT-AS");
    if ((sortAsCollection == null) || (sortAsCollection.size() == 0)) {
      return;
    }
    if (sortAsCollection.size() > 1) {
      Log.w("VCardEntry", "Incorrect multiple SORT_AS parameters detected: " + Arrays.toString(sortAsCollection.toArray()));
    }
    List sortNames = VCardUtils.constructListFromValue((String)sortAsCollection.iterator().next(), this.mVCardType);
    int size = sortNames.size();
    if (size > 3) {
      size = 3;
    }
    // Same fall-through as in the N handling: three parts set middle and then given, and family
    // always takes the first part.
    switch (size)
    {
    case 3: 
      this.mPhoneticMiddleName = ((String)sortNames.get(2));
    case 2: 
      this.mPhoneticGivenName = ((String)sortNames.get(1));
      break;
    default: 
      break;
    }
    this.mPhoneticFamilyName = ((String)sortNames.get(0));
  }
  
  public void addBackPhoto(String backPhoto)
  {
    this.mBackPhoto = backPhoto;
  }
  
  public void addCID(String cid)
  {
    this.mCid = cid;
  }
  
  public void addCardTemplate(String cardTemplate)
  {
    this.mCardTemplate = cardTemplate;
  }
  
  /**
   * Sets the display name directly; a later consolidateFields call recomputes and replaces it.
   */
  public void addDisplayNames(String displayName)
  {
    this.mDisplayName = displayName;
  }
  
  /**
   * Appends in call order and returns the stored object, so the caller can attach extra parameters
   * to it.
   */
  public VCardEntry.EmailData addEmail(int type, String data, String label, boolean isPrimary)
  {
    if (this.mEmailList == null) {
      this.mEmailList = new ArrayList();
    }
    VCardEntry.EmailData emailData = new VCardEntry.EmailData(type, data, label, isPrimary);
    this.mEmailList.add(emailData);
    return emailData;
  }
  
  public VCardEntry.EventData addEvent(int type, String data, String label, boolean isPrimary)
  {
    if (this.mAnniversary == null) {
      this.mAnniversary = new ArrayList();
    }
    VCardEntry.EventData eventData = new VCardEntry.EventData(type, data, label, isPrimary);
    this.mAnniversary.add(eventData);
    return eventData;
  }
  
  /**
   * Ignores empty ids and joins the others with commas: adding 3 and then 7 gives 3,7.
   */
  public void addGID(String gid)
  {
    if (TextUtils.isEmpty(gid)) {
      return;
    }
    if (TextUtils.isEmpty(this.mGidList)) {
      this.mGidList = gid;
    } else {
      this.mGidList = this.mGidList + "," + gid;
    }
  }
  
  public VCardEntry.ImData addIm(int protocol, String customProtocol, int type, String data, boolean isPrimary)
  {
    if (this.mImList == null) {
      this.mImList = new ArrayList();
    }
    VCardEntry.ImData imData = new VCardEntry.ImData(protocol, customProtocol, type, data, isPrimary);
    this.mImList.add(imData);
    return imData;
  }
  
  /**
   * Replaces all five name parts at once, including with null for any argument passed as null.
   */
  public void addNames(String familyName, String givenName, String middleName, String suffix, String prefix)
  {
    this.mNameData.givenName = givenName;
    this.mNameData.middleName = middleName;
    this.mNameData.familyName = familyName;
    this.mNameData.suffix = suffix;
    this.mNameData.prefix = prefix;
  }
  
  /**
   * Always appends; unlike handleOrgValue and handleTitleValue it never fills an existing
   * organization.
   */
  public void addNewOrganization(int type, String label, String companyName, String departmentName, String titleName, String phoneticName, boolean isPrimary)
  {
    if (this.mOrganizationList == null) {
      this.mOrganizationList = new ArrayList();
    }
    this.mOrganizationList.add(new VCardEntry.OrganizationData(type, label, companyName, departmentName, titleName, phoneticName, isPrimary));
  }
  
  public VCardEntry.NickNameData addNickName(String nickName)
  {
    if (this.mNickNameList == null) {
      this.mNickNameList = new ArrayList();
    }
    VCardEntry.NickNameData nickNameData = new VCardEntry.NickNameData(nickName);
    this.mNickNameList.add(nickNameData);
    return nickNameData;
  }
  
  public VCardEntry.NoteData addNote(String note)
  {
    if (this.mNoteList == null) {
      this.mNoteList = new ArrayList(1);
    }
    VCardEntry.NoteData noteData = new VCardEntry.NoteData(note);
    this.mNoteList.add(noteData);
    return noteData;
  }
  
  /**
   * Maps ORG components by position: company, department and title from the first three, with any
   * further components ignored. Corp;Sales;Manager gives company Corp, department Sales and title
   * Manager. The phonetic name comes from SORT-AS. orgList must not be null, because its size is
   * read directly.
   */
  public VCardEntry.OrganizationData addOriganization(int type, String label, List orgList, Map paramMap, boolean isPrimary)
  {
    if (this.mOrganizationList == null) {
      this.mOrganizationList = new ArrayList();
    }
    String phoneticName = buildSinglePhoneticNameFromSortAsParam(paramMap);
    String companyName = orgList.size() > 0 ? (String)orgList.get(0) : null;
    String departmentName = orgList.size() > 1 ? (String)orgList.get(1) : null;
    String titleName = orgList.size() > 2 ? (String)orgList.get(2) : null;
    VCardEntry.OrganizationData organizationData = new VCardEntry.OrganizationData(type, label, companyName, departmentName, titleName, phoneticName, isPrimary);
    this.mOrganizationList.add(organizationData);
    return organizationData;
  }
  
  public VCardEntry.PhoneData addPhone(int type, String data, String label, boolean isPrimary)
  {
    if (this.mPhoneList == null) {
      this.mPhoneList = new ArrayList();
    }
    StringBuilder builder = new StringBuilder();
    // The number is trimmed first, and formatting is skipped for type code 6 and when the vCard
    // type says to leave numbers as written.
    String formattedNumber = data.trim();
    if ((type != 6) && (!VCardConfig.refrainPhoneNumberFormatting(this.mVCardType)))
    {
      int formattingType = VCardUtils.getPhoneNumberFormat(this.mVCardType);
      formattedNumber = PhoneNumberUtils.formatNumber(builder.append(formattedNumber).toString(), formattingType);
    }
    VCardEntry.PhoneData phoneData = new VCardEntry.PhoneData(type, formattedNumber, label, isPrimary);
    this.mPhoneList.add(phoneData);
    return phoneData;
  }
  
  /**
   * Stores a photo reference string in mCardPhoto, separate from the decoded images kept in
   * mPhotoList.
   */
  public void addPhoto(String cardPhoto)
  {
    this.mCardPhoto = cardPhoto;
  }
  
  /**
   * Stores the image bytes with type 0 and the given format name; a null format prints as UNKNOWN
   * in PhotoData.toString.
   */
  public void addPhotoBytes(String formatName, byte[] photoBytes, boolean isPrimary)
  {
    if (this.mPhotoList == null) {
      this.mPhotoList = new ArrayList(1);
    }
    VCardEntry.PhotoData photoData = new VCardEntry.PhotoData(0, formatName, photoBytes, isPrimary);
    this.mPhotoList.add(photoData);
  }
  
  /**
   * PostalData copies the value list and fills its fields from the first seven components.
   */
  public VCardEntry.PostalData addPostal(int type, List propValueList, String label, boolean isPrimary)
  {
    if (this.mPostalList == null) {
      this.mPostalList = new ArrayList(0);
    }
    VCardEntry.PostalData postalData = new VCardEntry.PostalData(type, propValueList, label, isPrimary);
    this.mPostalList.add(postalData);
    return postalData;
  }
  
  public void addPostal(int type, String street, String extendedAddress, String locality, String region, String country, String postalCode, String label, boolean isPrimary)
  {
    if (this.mPostalList == null) {
      this.mPostalList = new ArrayList(0);
    }
    // Same element order as an ADR value: pobox, extended, street, locality, region, postal code, country
    ArrayList addressList = new ArrayList();
    // The post office box slot is always null when an address is built from separate fields.
    addressList.add(null);
    addressList.add(extendedAddress);
    addressList.add(street);
    addressList.add(locality);
    addressList.add(region);
    addressList.add(postalCode);
    addressList.add(country);
    this.mPostalList.add(new VCardEntry.PostalData(type, addressList, label, isPrimary));
  }
  
  /**
   * Routes one parsed property to its handler by exact, case-sensitive name comparison. Each
   * branch returns, so at most one handler runs per property. Names matched by no branch, except
   * AUTHOR, end up in the unknown-data buffer.
   */
  public void addProperty(VCardEntry.Property property)
  {
    String propertyName = property.mPropertyName;
    Map paramMap = property.mParameterMap;
    List propertyValueList = property.mPropertyValueList;
    byte[] propertyBytes = property.mPropertyBytes;
    // A property with no values is dropped entirely, even one that would otherwise reach the
    // unknown-data buffer.
    if (propertyValueList.size() == 0) {
      return;
    }
    // Most branches use this joined and trimmed text. ADR, ORG, N, X-IS-PY-NAME, X-IS-SOURCE-ID
    // and X-IS-GPS-CREATE read the raw component list instead.
    String propertyValue = listToString(propertyValueList).trim();
    if (propertyName.equals("VERSION")) {
      return;
    }
    if (propertyName.equals("FN"))
    {
      this.mFormattedName = propertyValue;
      return;
    }
    if ((propertyName.equals("NAME")) && (this.mFormattedName == null))
    {
      this.mFormattedName = propertyValue;
      return;
    }
    if (propertyName.equals("N"))
    {
      handleNProperty(propertyValueList, paramMap);
      return;
    }
    if (propertyName.equals("SORT-STRING"))
    {
      this.mPhoneticFullName = propertyValue;
      return;
    }
    if ((propertyName.equals("NICKNAME")) || (propertyName.equals("X-NICKNAME")))
    {
      handleExtraParam(addNickName(propertyValue), paramMap);
      return;
    }
    // SOUND is used only when its TYPE includes X-IRMC-N; its joined value is split again by
    // VCardUtils before the phonetic name is filled.
    if (propertyName.equals("SOUND"))
    {
      Collection typeCollection = (Collection)paramMap.get("TYPE");
      if ((typeCollection != null) && (typeCollection.contains("X-IRMC-N"))) {
        handlePhoneticNameFromSound(VCardUtils.constructListFromValue(propertyValue, this.mVCardType));
      }
      return;
    }
    if (propertyName.equals("ADR"))
    {
      // An address whose components are all empty is skipped, so an entry consisting only of
      // separators adds nothing.
      boolean valuesAreAllEmpty = true;
      Iterator valueIterator = propertyValueList.iterator();
      while (valueIterator.hasNext())
      {
        if (((String)valueIterator.next()).length() > 0)
        {
          valuesAreAllEmpty = false;
          break;
        }
      }
      if (valuesAreAllEmpty) {
        return;
      }
      // HOME, OTHER and WORK or COMPANY set known types, and the last one seen wins. PARCEL, DOM
      // and INTL are ignored. Any other string becomes a custom label with type 0. The X- prefix
      // is stripped only while no type has been chosen: TYPE=X-BOAT gives label BOAT, but
      // TYPE=HOME,X-BOAT gives label X-BOAT.
      int type = -1;
      String label = "";
      boolean isPrimary = false;
      Collection typeCollection = (Collection)paramMap.get("TYPE");
      if (typeCollection != null)
      {
        Iterator typeIterator = typeCollection.iterator();
        while (typeIterator.hasNext())
        {
          String typeString = (String)typeIterator.next();
          if (typeString.equals("PREF"))
          {
            isPrimary = true;
          }
          else if (typeString.equals("HOME"))
          {
            type = 1;
            label = "";
          }
          else if (typeString.equals("OTHER"))
          {
            type = 3;
            label = "";
          }
          else if ((typeString.equals("WORK")) || (typeString.equalsIgnoreCase("COMPANY")))
          {
            type = 2;
            label = "";
          }
          else if ((!typeString.equals("PARCEL")) && (!typeString.equals("DOM")) && (!typeString.equals("INTL")))
          {
            if ((typeString.startsWith("X-")) && (type < 0)) {
              typeString = typeString.substring(2);
            }
            type = 0;
            label = typeString;
          }
        }
      }
      // Falls back to type 1 when no TYPE value set a type; the label stays empty unless a custom
      // type was seen.
      handleExtraParam(addPostal(type >= 0 ? type : 1, propertyValueList, label, isPrimary), paramMap);
      return;
    }
    if (propertyName.equals("EMAIL"))
    {
      // Same rules as for addresses, with CELL as an extra known type. The default is type 3 and
      // the label stays null unless a custom type appears.
      int type = -1;
      String label = null;
      boolean isPrimary = false;
      Collection typeCollection = (Collection)paramMap.get("TYPE");
      if (typeCollection != null)
      {
        Iterator typeIterator = typeCollection.iterator();
        while (typeIterator.hasNext())
        {
          String typeString = (String)typeIterator.next();
          if (typeString.equals("PREF"))
          {
            isPrimary = true;
          }
          else if (typeString.equals("HOME"))
          {
            type = 1;
          }
          else if (typeString.equals("WORK"))
          {
            type = 2;
          }
          else if (typeString.equals("CELL"))
          {
            type = 4;
          }
          else if (typeString.equals("OTHER"))
          {
            type = 3;
          }
          else
          {
            if ((typeString.startsWith("X-")) && (type < 0)) {
              typeString = typeString.substring(2);
            }
            type = 0;
            label = typeString;
          }
        }
      }
      handleExtraParam(addEmail(type < 0 ? 3 : type, propertyValue, label, isPrimary), paramMap);
      return;
    }
    if (propertyName.equals("ORG"))
    {
      // OTHER maps to 2 and WORK to 1, and a missing type defaults to 1. The components are mapped
      // by position through addOriganization, not merged like handleOrgValue.
      int type = -1;
      String label = null;
      boolean isPrimary = false;
      Collection typeCollection = (Collection)paramMap.get("TYPE");
      if (typeCollection != null)
      {
        Iterator typeIterator = typeCollection.iterator();
        while (typeIterator.hasNext())
        {
          String typeString = (String)typeIterator.next();
          if (typeString.equals("PREF"))
          {
            isPrimary = true;
          }
          else if (typeString.equals("OTHER"))
          {
            type = 2;
          }
          else if (typeString.equals("WORK"))
          {
            type = 1;
          }
          else
          {
            if ((typeString.startsWith("X-")) && (type < 0)) {
              typeString = typeString.substring(2);
            }
            type = 0;
            label = typeString;
          }
        }
      }
      handleExtraParam(addOriganization(type < 0 ? 1 : type, label, propertyValueList, paramMap, isPrimary), paramMap);
      return;
    }
    if ((propertyName.equals("TITLE")) || (propertyName.equals("ROLE"))) {
      // Titles are taken from the third ORG component instead
      return;
    }
    // Photos and logos share one list. A value marked VALUE=URL is skipped; otherwise the first
    // TYPE value other than PREF becomes the format name and the raw property bytes are stored,
    // even when they are null.
    if ((propertyName.equals("PHOTO")) || (propertyName.equals("LOGO")))
    {
      Collection valueCollection = (Collection)paramMap.get("VALUE");
      if ((valueCollection == null) || (!valueCollection.contains("URL")))
      {
        String formatName = null;
        boolean isPrimary = false;
        Collection typeCollection = (Collection)paramMap.get("TYPE");
        if (typeCollection != null)
        {
          Iterator typeIterator = typeCollection.iterator();
          while (typeIterator.hasNext())
          {
            String typeString = (String)typeIterator.next();
            if ("PREF".equals(typeString)) {
              isPrimary = true;
            } else if (formatName == null) {
              formatName = typeString;
            }
          }
        }
        addPhotoBytes(formatName, propertyBytes, isPrimary);
      }
      return;
    }
    if (propertyName.equals("TEL"))
    {
      Collection typeCollection = (Collection)paramMap.get("TYPE");
      // Either a known phone type or a custom label
      Object typeObject = VCardUtils.getPhoneTypeFromStrings(typeCollection, propertyValue);
      int type;
      String label = null;
      // VCardUtils returns either an Integer type code or an object whose text becomes the label;
      // in the label case the type is 0.
      if ((typeObject instanceof Integer))
      {
        type = ((Integer)typeObject).intValue();
      }
      else
      {
        label = typeObject.toString();
        type = 0;
      }
      boolean isPrimary = (typeCollection != null) && (typeCollection.contains("PREF"));
      handleExtraParam(addPhone(type, propertyValue, label, isPrimary), paramMap);
      return;
    }
    // This phone property always gets type code 7 and no label, whatever TYPE says; only PREF is
    // read from its parameters.
    if (propertyName.equals("X-SKYPE-PSTNNUMBER"))
    {
      Collection typeCollection = (Collection)paramMap.get("TYPE");
      boolean isPrimary = (typeCollection != null) && (typeCollection.contains("PREF"));
      handleExtraParam(addPhone(7, propertyValue, null, isPrimary), paramMap);
      return;
    }
    // For the mapped IM names, the first HOME or WORK value wins (compared ignoring case), unlike
    // the other branches where the last one wins. The default type is 1, and no extra parameters
    // are attached here.
    if (sImMap.containsKey(propertyName))
    {
      int protocol = ((Integer)sImMap.get(propertyName)).intValue();
      int type = -1;
      boolean isPrimary = false;
      Collection typeCollection = (Collection)paramMap.get("TYPE");
      if (typeCollection != null)
      {
        Iterator typeIterator = typeCollection.iterator();
        while (typeIterator.hasNext())
        {
          String typeString = (String)typeIterator.next();
          if (typeString.equals("PREF"))
          {
            isPrimary = true;
          }
          else if (type < 0)
          {
            if (typeString.equalsIgnoreCase("HOME")) {
              type = 1;
            } else if (typeString.equalsIgnoreCase("WORK")) {
              type = 2;
            }
          }
        }
      }
      addIm(protocol, null, type < 0 ? 1 : type, propertyValue, isPrimary);
      return;
    }
    // The protocol comes from VCardUtils. When that gives 0, the last non-null TYPE value becomes
    // the custom protocol name. The entry is always stored as type 2 and not primary.
    if (propertyName.equals("X-IS-IM"))
    {
      Collection typeCollection = (Collection)paramMap.get("TYPE");
      int protocol = VCardUtils.getImProtocolFromStrings(typeCollection);
      String customProtocol = null;
      if ((protocol == 0) && (typeCollection != null))
      {
        Iterator typeIterator = typeCollection.iterator();
        while (typeIterator.hasNext())
        {
          String typeString = (String)typeIterator.next();
          if (typeString != null) {
            customProtocol = typeString;
          }
        }
      }
      handleExtraParam(addIm(protocol, customProtocol, 2, propertyValue, false), paramMap);
      return;
    }
    if (propertyName.equals("NOTE"))
    {
      handleExtraParam(addNote(propertyValue), paramMap);
      return;
    }
    if (propertyName.equals("URL"))
    {
      // Maps the website TYPE names to codes 1 to 7, with 7 as the default when nothing matched;
      // other strings become a type-0 custom label with the usual X- stripping rule.
      int type = -1;
      String label = null;
      Collection typeCollection = (Collection)paramMap.get("TYPE");
      if (typeCollection != null)
      {
        Iterator typeIterator = typeCollection.iterator();
        while (typeIterator.hasNext())
        {
          String typeString = (String)typeIterator.next();
          if (typeString.equals("OTHER"))
          {
            type = 7;
          }
          else if (typeString.equals("HOME"))
          {
            type = 4;
          }
          else if (typeString.equals("WORK"))
          {
            type = 5;
          }
          else if (typeString.equals("PROFILE"))
          {
            type = 3;
          }
          else if (typeString.equals("HOMEPAGE"))
          {
            type = 1;
          }
          else if (typeString.equals("BLOG"))
          {
            type = 2;
          }
          else if (typeString.equals("OTHER"))
          {
            type = 7;
          }
          else if (typeString.equals("FTP"))
          {
            type = 6;
          }
          else
          {
            if ((typeString.startsWith("X-")) && (type < 0)) {
              typeString = typeString.substring(2);
            }
            type = 0;
            label = typeString;
          }
        }
      }
      handleExtraParam(addWebSite(type < 0 ? 7 : type, label, propertyValue), paramMap);
      return;
    }
    if (propertyName.equals("BDAY"))
    {
      this.mBirthday = propertyValue;
      return;
    }
    if (propertyName.equals("ANNIVERSARY"))
    {
      if (this.mAnniversary == null) {
        this.mAnniversary = new ArrayList();
      }
      // ANNIVERSARY always becomes an event of type 1 with no label and not primary.
      handleExtraParam(addEvent(1, propertyValue, null, false), paramMap);
      return;
    }
    // These three overwrite unconditionally. Because SOUND skips when any phonetic part is already
    // set, their order relative to SOUND decides which source wins.
    if (propertyName.equals("X-PHONETIC-FIRST-NAME"))
    {
      this.mPhoneticGivenName = propertyValue;
      return;
    }
    if (propertyName.equals("X-PHONETIC-MIDDLE-NAME"))
    {
      this.mPhoneticMiddleName = propertyValue;
      return;
    }
    if (propertyName.equals("X-PHONETIC-LAST-NAME"))
    {
      this.mPhoneticFamilyName = propertyValue;
      return;
    }
    if (propertyName.equals("X-ANDROID-CUSTOM"))
    {
      handleAndroidCustomProperty(VCardUtils.constructListFromValue(propertyValue, this.mVCardType));
      return;
    }
    if (propertyName.equals("X-IS-CID"))
    {
      this.mCid = propertyValue;
      return;
    }
    if (propertyName.equals("X-IS-PID"))
    {
      this.mPid = propertyValue;
      return;
    }
    // Replaces the whole comma-joined list, unlike addGID, which appends.
    if (propertyName.equals("X-IS-GID"))
    {
      this.mGidList = propertyValue;
      return;
    }
    if (propertyName.equals("X-IS-CARD-PHOTO"))
    {
      this.mCardPhoto = propertyValue;
      return;
    }
    if (propertyName.equals("X-IS-BACK-PHOTO"))
    {
      this.mBackPhoto = propertyValue;
      return;
    }
    if (propertyName.equals("X-IS-PY-CORP"))
    {
      this.mPyCorp = propertyValue;
      return;
    }
    // Takes the first two raw components as family and given name. The value list is known to be
    // non-empty here, so the family part is always set.
    if (propertyName.equals("X-IS-PY-NAME"))
    {
      if (propertyValueList.size() > 0) {
        this.mPyFamilyName = ((String)propertyValueList.get(0));
      }
      if (propertyValueList.size() > 1) {
        this.mPyGivenName = ((String)propertyValueList.get(1));
      }
      return;
    }
    if (propertyName.equals("X-IS-INFO"))
    {
      this.mInfo = propertyValue;
      return;
    }
    if (propertyName.equals("X-IS-ANGLE"))
    {
      // An empty value leaves the angle unchanged, and an unparsable one prints a stack trace and
      // also leaves the earlier value.
      try
      {
        if (!TextUtils.isEmpty(propertyValue)) {
          this.mAngle = Integer.parseInt(propertyValue);
        }
        return;
      }
      catch (NumberFormatException e)
      {
        e.printStackTrace();
        return;
      }
    }
    if (propertyName.equals("X-IS-BACK-ANGLE"))
    {
      if (!TextUtils.isEmpty(propertyValue)) {
        try
        {
          this.mBackAngle = Integer.parseInt(propertyValue);
          return;
        }
        catch (NumberFormatException e)
        {
          e.printStackTrace();
          return;
        }
      }
      return;
    }
    if (propertyName.equals("X-IS-CORP-SORT"))
    {
      this.mCorpSort = propertyValue;
      return;
    }
    if (propertyName.equals("X-IS-MYCARD-INDEX"))
    {
      this.mMyCardIndex = propertyValue;
      return;
    }
    if (propertyName.equals("X-IS-TIME-CREATE"))
    {
      this.mTimeCreate = propertyValue;
      return;
    }
    if (propertyName.equals("X-IS-CARD-STATE"))
    {
      this.mCardState = propertyValue;
      return;
    }
    if (propertyName.equals("X-IS-CARD-URL"))
    {
      this.mCardURL = propertyValue;
      return;
    }
    if (propertyName.equals("X-IS-UID"))
    {
      this.mTSUID = propertyValue;
      return;
    }
    if (propertyName.equals("X-IS-CLOUD-CHECK-OWNER"))
    {
      this.mCloudCheckOwner = propertyValue;
      return;
    }
    if (propertyName.equals("X-IS-CARD-TEMPLATE"))
    {
      this.mCardTemplate = propertyValue;
      return;
    }
    if (propertyName.equals("X-IS-SNS"))
    {
      // Each known network name maps to its own code from 1 to 21. Unknown names become a type-0
      // custom label, and 999 is used when no TYPE value matched.
      int type = -1;
      String label = null;
      boolean isPrimary = false;
      Collection typeCollection = (Collection)paramMap.get("TYPE");
      if (typeCollection != null)
      {
        Iterator typeIterator = typeCollection.iterator();
        while (typeIterator.hasNext())
        {
          String typeString = (String)typeIterator.next();
          if (typeString.equals("PREF")) {
            isPrimary = true;
          } else if (typeString.equals("FACEBOOK")) {
            type = 1;
          } else if (typeString.equals("TWITTER")) {
            type = 2;
          } else if (typeString.equals("LINKEDIN")) {
            type = 3;
          } else if (typeString.equals("MYSPACE")) {
            type = 4;
          } else if (typeString.equals("FLICKR")) {
            type = 5;
          } else if (typeString.equals("BEBO")) {
            type = 6;
          } else if (typeString.equals("ORKUT")) {
            type = 7;
          } else if (typeString.equals("STUDIVZ")) {
            type = 8;
          } else if (typeString.equals("XING")) {
            type = 9;
          } else if (typeString.equals("SKYROCK")) {
            type = 10;
          } else if (typeString.equals("TUENTI")) {
            type = 11;
          } else if (typeString.equals("NETLOG")) {
            type = 12;
          } else if (typeString.equals("BADOO")) {
            type = 13;
          } else if (typeString.equals("RENREN")) {
            type = 14;
          } else if (typeString.equals("WEIBO")) {
            type = 15;
          } else if (typeString.equals("KAIXIN")) {
            type = 16;
          } else if (typeString.equals("WRETCH")) {
            type = 17;
          } else if (typeString.equals("MIXI")) {
            type = 18;
          } else if (typeString.equals("GREE")) {
            type = 19;
          } else if (typeString.equals("CYWORLD")) {
            type = 20;
          } else if (typeString.equals("ME2DAY")) {
            type = 21;
          }
          else
          {
            if ((typeString.startsWith("X-")) && (type < 0)) {
              typeString = typeString.substring(2);
            }
            type = 0;
            label = typeString;
          }
        }
      }
      handleExtraParam(addSns(type < 0 ? 999 : type, propertyValue, label, isPrimary), paramMap);
      return;
    }
    if (propertyName.equals("X-ANNIVERSARY"))
    {
      // WEDDING maps to 1, OTHER to 2 and BIRTHDAY to 3; with no match the event defaults to type
      // 2.
      int type = -1;
      String label = null;
      boolean isPrimary = false;
      Collection typeCollection = (Collection)paramMap.get("TYPE");
      if (typeCollection != null)
      {
        Iterator typeIterator = typeCollection.iterator();
        while (typeIterator.hasNext())
        {
          String typeString = (String)typeIterator.next();
          if (typeString.equals("PREF"))
          {
            isPrimary = true;
          }
          else if (typeString.equals("WEDDING"))
          {
            type = 1;
          }
          else if (typeString.equals("BIRTHDAY"))
          {
            type = 3;
          }
          else if (typeString.equals("OTHER"))
          {
            type = 2;
          }
          else
          {
            if ((typeString.startsWith("X-")) && (type < 0)) {
              typeString = typeString.substring(2);
            }
            type = 0;
            label = typeString;
          }
        }
      }
      handleExtraParam(addEvent(type >= 0 ? type : 2, propertyValue, label, isPrimary), paramMap);
      return;
    }
    if (propertyName.equals("X-IS-CLOUD-CHECK"))
    {
      // A parse failure keeps the previous cloud state, which is 0 unless set before.
      try
      {
        this.mCloudState = Integer.valueOf(propertyValue.trim()).intValue();
        return;
      }
      catch (NumberFormatException e)
      {
        e.printStackTrace();
        return;
      }
    }
    if (propertyName.equals("X-IS-SOURCE"))
    {
      try
      {
        this.mCardSource = Integer.valueOf(propertyValue.trim()).intValue();
        return;
      }
      catch (NumberFormatException e)
      {
        e.printStackTrace();
        return;
      }
    }
    if (propertyName.equals("X-IS-SOURCE-ID"))
    {
      // Exactly two components are required (uid, then cid); any other count is ignored.
      if (propertyValueList.size() != 2) {
        return;
      }
      this.mCardSourceUid = ((String)propertyValueList.get(0));
      this.mCardSourceCid = ((String)propertyValueList.get(1));
      return;
    }
    if (propertyName.equals("X-IS-GPS-CREATE"))
    {
      // Exactly three components are required: latitude, longitude and accuracy. A later component
      // that fails to parse leaves the earlier assignments in place: a valid latitude with a bad
      // longitude updates only the latitude.
      if (propertyValueList.size() != 3) {
        return;
      }
      try
      {
        this.mLatitude = Double.valueOf((String)propertyValueList.get(0)).doubleValue();
        this.mLongitude = Double.valueOf((String)propertyValueList.get(1)).doubleValue();
        this.mAccuracy = Float.valueOf((String)propertyValueList.get(2)).floatValue();
        return;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return;
      }
    }
    if (!propertyName.equals("AUTHOR"))
    {
      // Keep unhandled properties as raw vCard lines
      if (this.mUnknownData == null) {
        this.mUnknownData = new StringBuilder();
      }
      this.mUnknownData.append(propertyName);
      // Only TYPE parameter values are kept. Property X-FOO with TYPE values A and B and value v
      // becomes X-FOO;A;B:v followed by CRLF.
      Collection typeCollection = (Collection)paramMap.get("TYPE");
      if (typeCollection != null)
      {
        Iterator typeIterator = typeCollection.iterator();
        while (typeIterator.hasNext())
        {
          String typeString = (String)typeIterator.next();
          this.mUnknownData.append(";" + typeString);
        }
      }
      this.mUnknownData.append(":" + propertyValue);
      this.mUnknownData.append("\r\n");
    }
  }
  
  /**
   * Takes the data before the label, but the SnsData constructor expects the label first; the
   * arguments are reordered in the call below.
   */
  public VCardEntry.SnsData addSns(int type, String data, String label, boolean isPrimary)
  {
    if (this.mSNSList == null) {
      this.mSNSList = new ArrayList();
    }
    VCardEntry.SnsData snsData = new VCardEntry.SnsData(type, label, data, isPrimary);
    this.mSNSList.add(snsData);
    return snsData;
  }
  
  /**
   * Takes the label before the data, while the WebSiteData constructor expects the data first; the
   * call reorders them.
   */
  public VCardEntry.WebSiteData addWebSite(int type, String label, String data)
  {
    if (this.mWebsiteList == null) {
      this.mWebsiteList = new ArrayList();
    }
    VCardEntry.WebSiteData webSiteData = new VCardEntry.WebSiteData(type, data, label);
    this.mWebsiteList.add(webSiteData);
    return webSiteData;
  }
  
  public void clearGidList()
  {
    this.mGidList = null;
  }
  
  /**
   * Call once after the last property. It always recomputes the display name, replacing any value
   * set through addDisplayNames, and trims the phonetic full name.
   */
  public void consolidateFields()
  {
    constructDisplayName();
    if (this.mPhoneticFullName != null) {
      this.mPhoneticFullName = this.mPhoneticFullName.trim();
    }
  }
  
  /**
   * Prints a summary of the entry to standard output. Name parts appear only as presence flags
   * through NameData.toString. The getDisplayName call may derive and store the display name as a
   * side effect.
   */
  public void dumy()
  {
    System.out.println("Names: " + this.mNameData.toString());
    System.out.println("mPhoneticFamilyName: " + this.mPhoneticFamilyName);
    System.out.println("mPhoneticFullName: " + this.mPhoneticFullName);
    int count = this.mNickNameList == null ? 0 : this.mNickNameList.size();
    System.out.println("mNickNameList: " + count);
    if (this.mNickNameList != null)
    {
      Iterator iterator = this.mNickNameList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.NickNameData nickNameData = (VCardEntry.NickNameData)iterator.next();
        System.out.println("mNickNameList: " + nickNameData);
      }
    }
    System.out.println("mBirthday: " + this.mBirthday);
    count = this.mNoteList == null ? 0 : this.mNoteList.size();
    System.out.println("mNoteList: " + count);
    if (this.mNoteList != null)
    {
      Iterator iterator = this.mNoteList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.NoteData noteData = (VCardEntry.NoteData)iterator.next();
        System.out.println("mNoteList: " + noteData);
      }
    }
    count = this.mPhoneList == null ? 0 : this.mPhoneList.size();
    System.out.println("mPhoneList: " + count);
    if (this.mPhoneList != null)
    {
      Iterator iterator = this.mPhoneList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.PhoneData phoneData = (VCardEntry.PhoneData)iterator.next();
        System.out.println("mPhoneList: " + phoneData.toString());
      }
    }
    count = this.mEmailList == null ? 0 : this.mEmailList.size();
    System.out.println("mEmailList: " + count);
    if (this.mEmailList != null)
    {
      Iterator iterator = this.mEmailList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.EmailData emailData = (VCardEntry.EmailData)iterator.next();
        System.out.println("mEmailList: " + emailData.toString());
      }
    }
    count = this.mPostalList == null ? 0 : this.mPostalList.size();
    System.out.println("mPostalList: " + count);
    if (this.mPostalList != null)
    {
      Iterator iterator = this.mPostalList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.PostalData postalData = (VCardEntry.PostalData)iterator.next();
        System.out.println("mPostalList: " + postalData.toString());
      }
    }
    count = this.mOrganizationList == null ? 0 : this.mOrganizationList.size();
    System.out.println("mOrganizationList: " + count);
    if (this.mOrganizationList != null)
    {
      Iterator iterator = this.mOrganizationList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.OrganizationData organizationData = (VCardEntry.OrganizationData)iterator.next();
        System.out.println("mOrganizationList: " + organizationData.toString());
      }
    }
    count = this.mImList == null ? 0 : this.mImList.size();
    System.out.println("mImList: " + count);
    if (this.mImList != null)
    {
      Iterator iterator = this.mImList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.ImData imData = (VCardEntry.ImData)iterator.next();
        System.out.println("mImList: " + imData.toString());
      }
    }
    count = this.mPhotoList == null ? 0 : this.mPhotoList.size();
    System.out.println("mPhotoList: " + count);
    if (this.mPhotoList != null)
    {
      Iterator iterator = this.mPhotoList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.PhotoData photoData = (VCardEntry.PhotoData)iterator.next();
        System.out.println("mPhotoList: " + photoData.toString());
      }
    }
    count = this.mWebsiteList == null ? 0 : this.mWebsiteList.size();
    System.out.println("mWebsiteList: " + count);
    if (this.mWebsiteList != null)
    {
      Iterator iterator = this.mWebsiteList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.WebSiteData webSiteData = (VCardEntry.WebSiteData)iterator.next();
        System.out.println("mWebsiteList: " + webSiteData.toString());
      }
    }
    System.out.println("mDisplayName: " + getDisplayName());
    System.out.println("mCID: " + this.mCid);
    System.out.println("mPid: " + this.mPid);
    System.out.println("mCardPhoto: " + this.mCardPhoto);
    System.out.println("mBackPhoto: " + this.mBackPhoto);
    System.out.println("mPyCorp: " + this.mPyCorp);
    System.out.println("mPyName: " + this.mPyFamilyName + ";" + this.mPyGivenName);
    System.out.println("mInfo: " + this.mInfo);
    System.out.println("mAngle: " + this.mAngle);
    System.out.println("mTimeCreate: " + this.mTimeCreate);
    System.out.println("mCardState: " + this.mCardState);
    System.out.println("mCloudState: " + this.mCloudState);
    System.out.println("mCardURL: " + this.mCardURL);
    System.out.println("mTSUID: " + this.mTSUID);
    count = this.mSNSList == null ? 0 : this.mSNSList.size();
    System.out.println("mSNSList: " + count);
    if (this.mSNSList != null)
    {
      Iterator iterator = this.mSNSList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.SnsData snsData = (VCardEntry.SnsData)iterator.next();
        System.out.println("mSNSList: " + snsData.toString());
      }
    }
    count = this.mAnniversary == null ? 0 : this.mAnniversary.size();
    System.out.println("mAnniversary: " + count);
    if (this.mAnniversary != null)
    {
      Iterator iterator = this.mAnniversary.iterator();
      while (iterator.hasNext()) {
        System.out.println("mAnniversary: " + ((VCardEntry.EventData)iterator.next()).toString());
      }
    }
    System.out.println("mGidList: " + this.mGidList);
    System.out.println("mCardTemplate: " + this.mCardTemplate);
  }
  
  public float getAccuracy()
  {
    return this.mAccuracy;
  }
  
  public int getAngle()
  {
    return this.mAngle;
  }
  
  public final List getAnniversaryList()
  {
    return this.mAnniversary;
  }
  
  public int getBackAngle()
  {
    return this.mBackAngle;
  }
  
  public String getBackPhoto()
  {
    return this.mBackPhoto;
  }
  
  public String getBirthday()
  {
    return this.mBirthday;
  }
  
  public String getCardPhoto()
  {
    return this.mCardPhoto;
  }
  
  public int getCardSource()
  {
    return this.mCardSource;
  }
  
  public String getCardSourceCid()
  {
    return this.mCardSourceCid;
  }
  
  public String getCardSourceUid()
  {
    return this.mCardSourceUid;
  }
  
  public String getCardState()
  {
    return this.mCardState;
  }
  
  public String getCardTemplate()
  {
    return this.mCardTemplate;
  }
  
  public String getCid()
  {
    return this.mCid;
  }
  
  public String getCloudCheckOwner()
  {
    return this.mCloudCheckOwner;
  }
  
  public int getCloudState()
  {
    return this.mCloudState;
  }
  
  public String getCorpSort()
  {
    return this.mCorpSort;
  }
  
  /**
   * Derives the display name on first use when consolidateFields has not run; after that the
   * stored value is returned.
   */
  public String getDisplayName()
  {
    if (this.mDisplayName == null) {
      constructDisplayName();
    }
    return this.mDisplayName;
  }
  
  public final List getEmailList()
  {
    return this.mEmailList;
  }
  
  public String getFamilyName()
  {
    return this.mNameData.familyName;
  }
  
  /**
   * Returns null when both family and given names are empty. Otherwise it joins prefix, first
   * part, middle, last part and suffix, skipping the empty ones, and trims the result to remove a
   * leading separator. Given John, family Doe and prefix Dr give Dr John Doe; names with other
   * characters give family then given with no spaces.
   */
  public String getFormatName()
  {
    if ((TextUtils.isEmpty(this.mNameData.familyName)) && (TextUtils.isEmpty(this.mNameData.givenName))) {
      return null;
    }
    String separator = " ";
    String firstPart;
    String lastPart;
    // Western names put the given name first and are separated by spaces
    if ((TextUtils.isWestChars(this.mNameData.familyName)) && (TextUtils.isWestChars(this.mNameData.givenName)))
    {
      lastPart = this.mNameData.familyName;
      firstPart = this.mNameData.givenName;
    }
    else
    {
      firstPart = this.mNameData.familyName;
      lastPart = this.mNameData.givenName;
      separator = "";
    }
    StringBuilder builder = new StringBuilder();
    if (!TextUtils.isEmpty(this.mNameData.prefix)) {
      builder.append(this.mNameData.prefix);
    }
    if (!TextUtils.isEmpty(firstPart)) {
      builder.append(separator).append(firstPart);
    }
    if (!TextUtils.isEmpty(this.mNameData.middleName)) {
      builder.append(separator).append(this.mNameData.middleName);
    }
    if (!TextUtils.isEmpty(lastPart)) {
      builder.append(separator).append(lastPart);
    }
    if (!TextUtils.isEmpty(this.mNameData.suffix)) {
      builder.append(separator).append(this.mNameData.suffix);
    }
    return builder.toString().trim();
  }
  
  public String getFullName()
  {
    return this.mFormattedName;
  }
  
  public String getGidList()
  {
    return this.mGidList;
  }
  
  public String getGivenName()
  {
    return this.mNameData.givenName;
  }
  
  public final List getImList()
  {
    return this.mImList;
  }
  
  public String getInfo()
  {
    return this.mInfo;
  }
  
  public double getLatitude()
  {
    return this.mLatitude;
  }
  
  public double getLongitude()
  {
    return this.mLongitude;
  }
  
  /**
   * Flattens almost every field into one list of strings in a fixed order, skipping null and empty
   * text. Numeric fields are always present, so an entry with no data still yields entries such as
   * the vCard type, coordinates and angles. Photo bytes are not included, only photo types and
   * formats.
   */
  public List getMemberStrings()
  {
    ArrayList memberStrings = new ArrayList();
    if (this.mNameData != null) {
      addStrsToMemberStrings(memberStrings, new String[] { this.mNameData.familyName, this.mNameData.givenName, this.mNameData.middleName, this.mNameData.prefix, this.mNameData.suffix });
    }
    addStrsToMemberStrings(memberStrings, new String[] { this.mFormattedName, this.mPhoneticFamilyName, this.mPhoneticGivenName, this.mPhoneticMiddleName });
    addStrsToMemberStrings(memberStrings, new String[] { this.mDisplayName, this.mBirthday });
    addStrsToMemberStrings(memberStrings, new String[] { this.mCid, this.mPid, this.mGidList, this.mCardPhoto, this.mBackPhoto, this.mPyCorp, this.mPyFamilyName, this.mInfo });
    addStrsToMemberStrings(memberStrings, new String[] { "" + this.mAngle, "" + this.mBackAngle, this.mCorpSort, this.mTimeCreate, this.mCardState, this.mCardURL, this.mTSUID });
    addStrsToMemberStrings(memberStrings, new String[] { this.mCardTemplate, "" + this.mVCardType, "" + this.mCloudState, "" + this.mCardSource, this.mCardSourceUid, this.mCardSourceCid });
    addStrsToMemberStrings(memberStrings, new String[] { this.mMyCardIndex, "" + this.mLatitude, "" + this.mLongitude, "" + this.mAccuracy });
    Iterator iterator;
    if (this.mNickNameList != null)
    {
      iterator = this.mNickNameList.iterator();
      while (iterator.hasNext()) {
        addStrsToMemberStrings(memberStrings, new String[] { ((VCardEntry.NickNameData)iterator.next()).nickName });
      }
    }
    if (this.mNoteList != null)
    {
      iterator = this.mNoteList.iterator();
      while (iterator.hasNext()) {
        addStrsToMemberStrings(memberStrings, new String[] { ((VCardEntry.NoteData)iterator.next()).note });
      }
    }
    if (this.mAnniversary != null)
    {
      iterator = this.mAnniversary.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.EventData eventData = (VCardEntry.EventData)iterator.next();
        addStrsToMemberStrings(memberStrings, new String[] { "" + eventData.type, eventData.data, eventData.label });
      }
    }
    if (this.mSNSList != null)
    {
      iterator = this.mSNSList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.SnsData snsData = (VCardEntry.SnsData)iterator.next();
        addStrsToMemberStrings(memberStrings, new String[] { "" + snsData.type, snsData.data, snsData.label });
      }
    }
    if (this.mPhoneList != null)
    {
      iterator = this.mPhoneList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.PhoneData phoneData = (VCardEntry.PhoneData)iterator.next();
        addStrsToMemberStrings(memberStrings, new String[] { "" + phoneData.type, phoneData.data, phoneData.label });
      }
    }
    if (this.mEmailList != null)
    {
      iterator = this.mEmailList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.EmailData emailData = (VCardEntry.EmailData)iterator.next();
        addStrsToMemberStrings(memberStrings, new String[] { "" + emailData.type, emailData.data, emailData.label });
      }
    }
    if (this.mPostalList != null)
    {
      iterator = this.mPostalList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.PostalData postalData = (VCardEntry.PostalData)iterator.next();
        // Each address contributes its type and named parts, and then the contents of dataArray,
        // which adds nothing while that array is null.
        addStrsToMemberStrings(memberStrings, new String[] { "" + postalData.type, postalData.country, postalData.extendedAddress, postalData.label, postalData.localty, postalData.pobox, postalData.postalCode, postalData.region, postalData.street });
        addStrsToMemberStrings(memberStrings, postalData.dataArray);
      }
    }
    if (this.mOrganizationList != null)
    {
      iterator = this.mOrganizationList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.OrganizationData organizationData = (VCardEntry.OrganizationData)iterator.next();
        addStrsToMemberStrings(memberStrings, new String[] { "" + organizationData.type, organizationData.companyName, organizationData.departmentName, organizationData.label, organizationData.phoneticName, organizationData.titleName });
      }
    }
    if (this.mImList != null)
    {
      iterator = this.mImList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.ImData imData = (VCardEntry.ImData)iterator.next();
        addStrsToMemberStrings(memberStrings, new String[] { "" + imData.type, imData.customProtocol, imData.data, "" + imData.protocol });
      }
    }
    if (this.mPhotoList != null)
    {
      iterator = this.mPhotoList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.PhotoData photoData = (VCardEntry.PhotoData)iterator.next();
        addStrsToMemberStrings(memberStrings, new String[] { "" + photoData.type, photoData.formatName });
      }
    }
    if (this.mWebsiteList != null)
    {
      iterator = this.mWebsiteList.iterator();
      while (iterator.hasNext())
      {
        VCardEntry.WebSiteData webSiteData = (VCardEntry.WebSiteData)iterator.next();
        addStrsToMemberStrings(memberStrings, new String[] { "" + webSiteData.type, webSiteData.data, webSiteData.label });
      }
    }
    return memberStrings;
  }
  
  public String getMiddleName()
  {
    return this.mNameData.middleName;
  }
  
  public String getMyCardIndex()
  {
    return this.mMyCardIndex;
  }
  
  public VCardEntry.NameData getNameData()
  {
    return this.mNameData;
  }
  
  /**
   * Returns a new list holding only the nickname strings, or null when there are none;
   * getNickNames returns the stored data objects instead.
   */
  public final List getNickNameList()
  {
    if (this.mNickNameList == null) {
      return null;
    }
    ArrayList nickNames = new ArrayList(this.mNickNameList.size());
    Iterator iterator = this.mNickNameList.iterator();
    while (iterator.hasNext()) {
      nickNames.add(((VCardEntry.NickNameData)iterator.next()).nickName);
    }
    return nickNames;
  }
  
  public final List getNickNames()
  {
    return this.mNickNameList;
  }
  
  /**
   * Returns a new list holding only the note text, or null when there are none; getNotesList
   * returns the stored NoteData objects.
   */
  public final List getNotes()
  {
    if (this.mNoteList == null) {
      return null;
    }
    ArrayList notes = new ArrayList(this.mNoteList.size());
    Iterator iterator = this.mNoteList.iterator();
    while (iterator.hasNext()) {
      notes.add(((VCardEntry.NoteData)iterator.next()).note);
    }
    return notes;
  }
  
  public final List getNotesList()
  {
    return this.mNoteList;
  }
  
  public final List getOrganizationList()
  {
    return this.mOrganizationList;
  }
  
  public final List getPhoneList()
  {
    return this.mPhoneList;
  }
  
  public String getPhoneticFamilyName()
  {
    return this.mPhoneticFamilyName;
  }
  
  public String getPhoneticFullName()
  {
    return this.mPhoneticFullName;
  }
  
  public String getPhoneticGivenName()
  {
    return this.mPhoneticGivenName;
  }
  
  public String getPhoneticMiddleName()
  {
    return this.mPhoneticMiddleName;
  }
  
  public final List getPhotoList()
  {
    return this.mPhotoList;
  }
  
  public String getPid()
  {
    return this.mPid;
  }
  
  public final List getPostalList()
  {
    return this.mPostalList;
  }
  
  public String getPrefix()
  {
    return this.mNameData.prefix;
  }
  
  public String getPyCorp()
  {
    return this.mPyCorp;
  }
  
  public String getPyFamilyName()
  {
    return this.mPyFamilyName;
  }
  
  public String getPyGivenName()
  {
    return this.mPyGivenName;
  }
  
  public final List getSnsList()
  {
    return this.mSNSList;
  }
  
  public String getSuffix()
  {
    return this.mNameData.suffix;
  }
  
  /**
   * A value of 12.345 returns 12345, and an empty value returns 0. Text that is not a number makes
   * Double.parseDouble throw.
   */
  public long getTimeCreate()
  {
    // Stored in seconds, returned in milliseconds
    return !TextUtils.isEmpty(this.mTimeCreate) ? (long)(Double.parseDouble(this.mTimeCreate) * 1000.0D) : 0L;
  }
  
  public String getUnknownData()
  {
    return this.mUnknownData != null ? this.mUnknownData.toString() : null;
  }
  
  public final List getWebsiteList()
  {
    return this.mWebsiteList;
  }
  
  /**
   * True when the derived display name is empty, meaning no formatted, structured or phonetic name
   * and no email, phone, address or organization produced any text.
   */
  public boolean isIgnorable()
  {
    return getDisplayName().length() == 0;
  }
  
  public void setCardSource(int cardSource)
  {
    this.mCardSource = cardSource;
  }
  
  public void setCid(String cid)
  {
    this.mCid = cid;
  }
  
  /**
   * Sets all three GPS values together, overwriting any taken from an X-IS-GPS-CREATE property.
   */
  public void setExchangeGPSLocation(double latitude, double longitude, float accuracy)
  {
    this.mLatitude = latitude;
    this.mLongitude = longitude;
    this.mAccuracy = accuracy;
  }
  
  public void setSourceId(String cardSourceUid, String cardSourceCid)
  {
    this.mCardSourceUid = cardSourceUid;
    this.mCardSourceCid = cardSourceCid;
  }
  
  /**
   * Stores milliseconds as seconds with three decimals, using the US locale so the separator is
   * always a dot: 12345 becomes 12.345, which getTimeCreate turns back into 12345.
   */
  public void setTimeCreate(long timeMillis)
  {
    this.mTimeCreate = String.format(Locale.US, "%.3f", new Object[] { Double.valueOf(timeMillis / 1000.0D) });
  }
  
  /**
   * Common base for every entry item: a data value and label, plus the five strings that
   * handleExtraParam copies from the X-POS, X-ID, X-EDIT, X-HASH and X-LOCATION parameters.
   */
  public static class BaseData
  {
    public String data;
    public String edit;
    public String hash;
    public String id;
    public String label;
    public String location;
    public String pos;
    
    public String getId()
    {
      return this.id;
    }
    
    public void setEdit(String edit)
    {
      this.edit = edit;
    }
    
    public void setHash(String hash)
    {
      this.hash = hash;
    }
    
    public void setId(String id)
    {
      this.id = id;
    }
    
    public void setLocation(String location)
    {
      this.location = location;
    }
    
    public void setPos(String pos)
    {
      this.pos = pos;
    }
    
    /**
     * Returns only the data value; the subclasses override this to show their own fields.
     */
    public String toString()
    {
      return this.data;
    }
  }
  
  /**
   * One email address with its type code, optional custom label and primary flag.
   */
  public static class EmailData
    extends VCardEntry.BaseData
  {
    public boolean isPrimary;
    public int type;
    
    public EmailData(int type, String data, String label, boolean isPrimary)
    {
      this.type = type;
      this.data = data;
      this.label = label;
      this.isPrimary = isPrimary;
    }
    
    public String toString()
    {
      return "type: " + this.type + ", data: " + this.data + ", label: " + this.label + ", isPrimary: " + this.isPrimary;
    }
  }
  
  /**
   * One dated event from ANNIVERSARY or X-ANNIVERSARY; the date text is kept unparsed in data.
   */
  public static class EventData
    extends VCardEntry.BaseData
  {
    public boolean isPrimary;
    public int type;
    
    public EventData(int type, String data, String label, boolean isPrimary)
    {
      this.type = type;
      this.data = data;
      this.label = label;
      this.isPrimary = isPrimary;
    }
    
    public String toString()
    {
      return "type: " + this.type + ", data: " + this.data + ", label: " + this.label;
    }
  }
  
  /**
   * Extra parameters (pos, id, edit, hash, location) handed to VCardBuilder, which writes the
   * non-empty ones as X-POS, X-ID, X-EDIT, X-HASH and X-LOCATION.
   */
  public static class ExtraData
    extends VCardEntry.BaseData
  {
  }
  
  /**
   * One IM address. protocol is a code from sImMap or VCardUtils, and customProtocol is set only
   * when that code is 0.
   */
  public static class ImData
    extends VCardEntry.BaseData
  {
    public String customProtocol;
    public boolean isPrimary;
    public int protocol;
    public int type;
    
    public ImData(int protocol, String customProtocol, int type, String data, boolean isPrimary)
    {
      this.protocol = protocol;
      this.customProtocol = customProtocol;
      this.type = type;
      this.data = data;
      this.isPrimary = isPrimary;
    }
    
    public String toString()
    {
      return "protocol: " + this.protocol + ", custom_protocol: " + this.customProtocol + ", type: " + this.type + ", data: " + this.data + ", isPrimary: " + this.isPrimary;
    }
  }
  
  /**
   * Structured name parts filled by position from N or by addNames; it extends BaseData so N's
   * extra parameters can attach to it.
   */
  public static class NameData
    extends VCardEntry.BaseData
  {
    public String familyName;
    public String givenName;
    public String middleName;
    public String prefix;
    public String suffix;
    
    /**
     * Checks only the five name parts; the inherited data and label are not considered.
     */
    public boolean isEmpty()
    {
      return (TextUtils.isEmpty(this.prefix)) && (TextUtils.isEmpty(this.givenName)) && (TextUtils.isEmpty(this.middleName)) && (TextUtils.isEmpty(this.familyName)) && (TextUtils.isEmpty(this.suffix));
    }
    
    /**
     * Reports only whether each part is present, never its value, and ends with a trailing comma
     * and space.
     */
    public String toString()
    {
      StringBuilder builder = new StringBuilder();
      builder.append("has prefix: ").append(!TextUtils.isEmpty(this.prefix)).append(", ").append("has givenName: ").append(!TextUtils.isEmpty(this.givenName)).append(", ").append("has middleName: ").append(!TextUtils.isEmpty(this.middleName)).append(", ").append("has familyName: ").append(!TextUtils.isEmpty(this.familyName)).append(", ").append("has suffix: ").append(!TextUtils.isEmpty(this.suffix)).append(", ");
      return builder.toString();
    }
  }
  
  /**
   * One nickname; its text is kept in nickName rather than the inherited data field.
   */
  public static class NickNameData
    extends VCardEntry.BaseData
  {
    public String nickName;
    
    public NickNameData(String nickName)
    {
      this.nickName = nickName;
    }
    
    public String toString()
    {
      return this.nickName;
    }
  }
  
  /**
   * One note; its text is kept in note rather than the inherited data field.
   */
  public static class NoteData
    extends VCardEntry.BaseData
  {
    public String note;
    
    public NoteData(String note)
    {
      this.note = note;
    }
    
    public String toString()
    {
      return this.note;
    }
  }
  
  /**
   * One organization. Depending on which path created it, company, department and title may be
   * filled separately, for example a title-only entry from handleTitleValue.
   */
  public static class OrganizationData
    extends VCardEntry.BaseData
  {
    public String companyName;
    public String departmentName;
    public boolean isPrimary;
    public String phoneticName;
    public String titleName;
    public int type;
    
    public OrganizationData(int type, String label, String companyName, String departmentName, String titleName, String phoneticName, boolean isPrimary)
    {
      this.type = type;
      this.companyName = companyName;
      this.departmentName = departmentName;
      this.titleName = titleName;
      this.label = label;
      this.isPrimary = isPrimary;
      this.phoneticName = phoneticName;
    }
    
    /**
     * Joins title, department and company in that order with single spaces, skipping empty parts:
     * Manager, Sales and Corp give Manager Sales Corp. Returns an empty string when all three are
     * empty.
     */
    public String getFormattedString()
    {
      StringBuilder builder = new StringBuilder();
      String separator = "";
      if (!TextUtils.isEmpty(this.titleName))
      {
        builder.append(this.titleName);
        separator = " ";
      }
      if (!TextUtils.isEmpty(this.departmentName))
      {
        builder.append(separator).append(this.departmentName);
        separator = " ";
      }
      if (!TextUtils.isEmpty(this.companyName)) {
        builder.append(separator).append(this.companyName);
      }
      return builder.toString();
    }
    
    public String toString()
    {
      return "type: " + this.type + ", label : " + this.label + ", company: " + this.companyName + ", department: " + this.departmentName + ", title: " + this.titleName + ", isPrimary: " + this.isPrimary;
    }
  }
  
  /**
   * One phone number with its type code, optional label and primary flag; data holds the number
   * after any formatting done by addPhone.
   */
  public static class PhoneData
    extends VCardEntry.BaseData
  {
    public boolean isPrimary;
    public int type;
    
    public PhoneData(int type, String data, String label, boolean isPrimary)
    {
      this.type = type;
      this.data = data;
      this.label = label;
      this.isPrimary = isPrimary;
    }
    
    public String toString()
    {
      return "type: " + this.type + ", data: " + this.data + ", label: " + this.label + ", isPrimary: " + this.isPrimary;
    }
  }
  
  /**
   * One embedded image. formatName is the first non-PREF TYPE value, or null when none was given.
   */
  public static class PhotoData
    extends VCardEntry.BaseData
  {
    public String formatName;
    public boolean isPrimary;
    public byte[] photoBytes;
    public int type;
    
    public PhotoData(int type, String formatName, byte[] photoBytes, boolean isPrimary)
    {
      this.type = type;
      this.formatName = formatName;
      this.photoBytes = photoBytes;
      this.isPrimary = isPrimary;
    }
    
    public String toString()
    {
      StringBuilder builder = new StringBuilder();
      builder.append("type: ").append(this.type).append(", ").append("is_primary: ").append(this.isPrimary).append(", ").append("format: ");
      if (this.formatName == null) {
        builder.append("UNKNOWN");
      } else {
        builder.append(this.formatName);
      }
      return builder.toString();
    }
  }
  
  /**
   * One postal address. ems keeps the raw components, and the named fields are filled from it by
   * initFields.
   */
  public static class PostalData
    extends VCardEntry.BaseData
  {
    public String country;
    public String[] dataArray;
    public List ems;
    public String extendedAddress;
    public boolean isPrimary;
    public String localty;
    public String pobox;
    public String postalCode;
    public String region;
    public String street;
    public int type;
    
    /**
     * Copies the component list, so later changes to the caller's list do not reach this address;
     * a null list leaves ems null and every named field unset.
     */
    public PostalData(int type, List propValueList, String label, boolean isPrimary)
    {
      this.type = type;
      this.ems = null;
      if (propValueList != null) {
        this.ems = new ArrayList(propValueList);
      }
      this.label = label;
      this.isPrimary = isPrimary;
      initFields();
    }
    
    /**
     * Builds an address from components given in ADR order; type stays 0 and the label stays null.
     */
    public PostalData(String... values)
    {
      this.ems = new ArrayList();
      for (String value : values) {
        this.ems.add(value);
      }
      initFields();
    }
    
    /**
     * With the flag set, the order is street, locality, region, postal code; without it, postal
     * code, region, locality, street. Empty parts are skipped and single spaces join the rest.
     * Post office box, extended address and country are never included.
     */
    private String getFormattedAddress(boolean japaneseOrder)
    {
      String[] parts;
      if (japaneseOrder) {
        parts = new String[] { this.street, this.localty, this.region, this.postalCode };
      } else {
        parts = new String[] { this.postalCode, this.region, this.localty, this.street };
      }
      StringBuilder builder = new StringBuilder();
      for (String part : parts)
      {
        if (!TextUtils.isEmpty(part))
        {
          if (builder.length() > 0) {
            builder.append(' ');
          }
          builder.append(part);
        }
      }
      return builder.toString();
    }
    
    /**
     * Needs at least seven components in ADR order. With fewer, it logs and leaves every named
     * field null; components after the seventh are ignored.
     */
    private void initFields()
    {
      if ((this.ems == null) || (this.ems.size() < 7))
      {
        Log.e("VCardEntry", "Bogus address...");
        return;
      }
      this.pobox = ((String)this.ems.get(0));
      this.extendedAddress = ((String)this.ems.get(1));
      this.street = ((String)this.ems.get(2));
      this.localty = ((String)this.ems.get(3));
      this.region = ((String)this.ems.get(4));
      this.postalCode = ((String)this.ems.get(5));
      this.country = ((String)this.ems.get(6));
    }
    
    /**
     * Lets VCardConfig decide from the vCard type which of the two orders to use.
     */
    public String getFormattedAddress(int vcardType)
    {
      return getFormattedAddress(VCardConfig.isJapaneseDevice(vcardType));
    }
    
    public String toString()
    {
      return "type: " + this.type + ", label: " + this.label + ", poBox: " + this.pobox + ", extendedAddress" + this.extendedAddress + ", street: " + this.street + ", localty: " + this.localty + ", region " + this.region + ", postalCode " + this.postalCode + ", isPrimary " + this.isPrimary;
    }
  }
  
  /**
   * Carrier between the parser and addProperty for one property line: name, value list, optional
   * decoded bytes and a map from parameter name to all its values.
   */
  public static class Property
  {
    private byte[] mPropertyBytes;
    private String mPropertyName;
    private List mPropertyValueList;
    private final Map mParameterMap = new HashMap();
    
    /**
     * Groups values under their parameter name in arrival order, so TYPE given twice keeps both
     * values in one list.
     */
    public void addParameter(String paramName, String paramValue)
    {
      if (!this.mParameterMap.containsKey(paramName)) {
        this.mParameterMap.put(paramName, new ArrayList());
      }
      ((List)this.mParameterMap.get(paramName)).add(paramValue);
    }
    
    public byte[] getPropertyBytes()
    {
      return this.mPropertyBytes;
    }
    
    public String getPropertyName()
    {
      return this.mPropertyName;
    }
    
    public List getPropertyValueList()
    {
      return this.mPropertyValueList;
    }
    
    public void setPropertyBytes(byte[] propertyBytes)
    {
      this.mPropertyBytes = propertyBytes;
    }
    
    public void setPropertyName(String propertyName)
    {
      this.mPropertyName = propertyName;
    }
    
    public void setPropertyValueList(List propertyValueList)
    {
      this.mPropertyValueList = propertyValueList;
    }
    
    /**
     * Builds a multi-line debug dump. Values are joined with ';' and the last character is then
     * dropped to remove the trailing separator. Bytes appear through the array's default toString,
     * which shows identity rather than content.
     */
    public String toString()
    {
      StringWriter writer = new StringWriter();
      writer.write("[property]\n");
      StringBuilder builder = new StringBuilder();
      builder.append("propertyName: ").append(this.mPropertyName).append(", ");
      writer.write(builder.toString());
      builder = new StringBuilder();
      builder.append("propertyValue: ");
      if (this.mPropertyValueList != null)
      {
        Iterator valueIterator = this.mPropertyValueList.iterator();
        while (valueIterator.hasNext()) {
          builder.append((String)valueIterator.next()).append(';');
        }
        builder.setLength(builder.length() - 1);
      }
      else
      {
        builder.append("NULL");
      }
      builder.append("\n");
      writer.write(builder.toString());
      builder = new StringBuilder();
      builder.append("propertyByte: ");
      if (this.mPropertyBytes != null) {
        builder.append(this.mPropertyBytes.toString());
      }
      builder.append("\n");
      writer.write(builder.toString());
      writer.write("---- parameters for " + this.mPropertyName + "----\n");
      Iterator keyIterator = this.mParameterMap.keySet().iterator();
      while (keyIterator.hasNext())
      {
        String paramName = (String)keyIterator.next();
        Collection paramValues = (Collection)this.mParameterMap.get(paramName);
        if (paramValues != null)
        {
          Iterator paramValueIterator = paramValues.iterator();
          while (paramValueIterator.hasNext())
          {
            String paramValue = (String)paramValueIterator.next();
            StringBuilder paramBuilder = new StringBuilder();
            paramBuilder.append("paramName: ").append(paramName).append(", ").append("paramValue: ").append(paramValue).append("\n");
            writer.write(paramBuilder.toString());
          }
        }
      }
      writer.write("---------------------------\n");
      writer.write("\n");
      return writer.toString();
    }
  }
  
  /**
   * Declares its own label, which hides the inherited one. The constructor sets this field, so
   * code reading label through a BaseData reference sees the inherited field, which stays null.
   */
  public static class SnsData
    extends VCardEntry.BaseData
  {
    public boolean isPrimary;
    public String label;
    public int type;
    
    public SnsData(int type, String label, String data, boolean isPrimary)
    {
      this.type = type;
      this.data = data;
      this.label = label;
      this.isPrimary = isPrimary;
    }
    
    public String toString()
    {
      return "type: " + this.type + ", data: " + this.data + ", label: " + this.label;
    }
  }
  
  /**
   * One website with its type code and optional custom label; the data field holds the URL text.
   */
  public static class WebSiteData
    extends VCardEntry.BaseData
  {
    public int type;
    
    public WebSiteData(int type, String data, String label)
    {
      this.type = type;
      this.data = data;
      this.label = label;
    }
    
    public String toString()
    {
      return "type: " + this.type + ", data: " + this.data + ", label: " + this.label;
    }
  }
}
