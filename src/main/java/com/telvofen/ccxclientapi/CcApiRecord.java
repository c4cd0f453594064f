/*
 * Holds typed fields under non-empty string keys (signed and unsigned integers, strings, date
 * strings, money and numeric pairs, and lists of nested records). It converts the tree to and from
 * a binary MessageBuffer form and into two XML text forms. Setters pass through checkKey and
 * getOrCreateData, which create the sorted map and a Data slot on demand. Getters pass through
 * getValueOfType, which yields null for a missing key or for a different stored type. addRecord
 * appends child records, and serialization, parsing, equals and release all recurse through them.
 */
package com.telvofen.ccxclientapi;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

public class CcApiRecord {

    /**
     * Maps each field name to a Data slot holding a type tag and a value. It is null until the
     * first field is stored and is set back to null by release. Because it is a TreeMap, keys
     * iterate in ascending String order, so the binary form, both XML forms and equals all visit
     * fields alphabetically, e.g. "amount" before "name".
     */
    protected TreeMap _map = null;
    /**
     * Type tags are written as one octet before each value in the binary form and are kept in each
     * Data slot. Cv_Type_Undefined is what getDataType reports for an absent key and is never
     * written.
     */
    protected final static int Cv_Type_Undefined = 0;
    protected final static int Cv_Type_U32 = 4;
    protected final static int Cv_Type_S32 = 8;
    protected final static int Cv_Type_S64 = 9;
    protected final static int Cv_Type_StringA = 10;
    protected final static int Cv_Type_Map = 12;
    protected final static int Cv_Type_DateTimeA = 14;
    protected final static int Cv_Type_ExpirationDateA = 16;
    protected final static int Cv_Type_MoneyA = 18;
    protected final static int Cv_Type_NumericA = 20;
    protected final static int Cv_Type_StartDateA = 23;

    /**
     * Starts with no map; storage appears on the first setter or addRecord call.
     */
    protected CcApiRecord() {
    }

    /**
     * Prepares a value for XML text or a double-quoted attribute. It escapes only the ampersand
     * and replaces quotes, angle brackets and line breaks with other characters, so a<b & "c"
     * becomes a[b &amp; 'c'. A null value is returned unchanged.
     */
    private String escapeXml(String inData) {
        if (inData != null) {
            // The ampersand is handled first, and none of the later replacements adds an
            // ampersand, so no character is escaped twice.
            inData = inData.replace("&", "&amp;").replace('"', '\'').replace('>', ']').replace('<', '[').replace('\n', ' ').replace('\r', ' ');
        }
        return ( inData );
    }

    /**
     * Appends a new empty child record under key and returns it for the caller to fill. Repeated
     * calls with the same key build a list, so calling twice with "item" leaves two children in
     * order. If key already held a scalar, that value is replaced by a fresh one-element list. A
     * null or empty key raises CcApiBadKeyException.
     */
    public CcApiRecord addRecord(String key) throws CcApiBadKeyException {
        CcApiRecord temp = null;

        Data info = getOrCreateData(key, Cv_Type_Map);
        // A slot holding another type, or a fresh slot with no list yet, leaves value null, so the
        // first branch installs a new Record.
        Record value = (info.getType() == Cv_Type_Map) ? (Record)info.getValue() : null;
        if (value == null) {
            value = new Record();
            temp = new CcApiRecord();
            value.add(temp);
            info.setValue(value, Cv_Type_Map);
        } else {
            temp = new CcApiRecord();
            value.add(temp);
        }

        return temp;
    }

    /**
     * Prints two spaces per level, so level 3 gives six spaces; the writer is flushed after each
     * pair.
     */
    private void writeIndent(PrintWriter out, int level) {
        for (int i=0; i<level; i++) {
            out.print("  ");
            out.flush();
        }
    }

    /**
     * Appends this record to mb as a map tag, then the entry count from countFields, then the key
     * string, a type octet and the value for each key in sorted order. A nested record is written
     * as its key followed by its own full encoding, whose leading map tag serves as that entry's
     * type octet; readFields depends on exactly this layout. Encoding failures from mb surface as
     * CcApiProcessException.
     */
    protected void convertDocumentToMessageBuffer( MessageBuffer mb ) throws CcApiProcessException {

        try {

            mb.write_octet((byte)Cv_Type_Map);
            mb.write_int(countFields());

            // An empty record still emits the tag and a count of 0, which
            // convertMessageBufferToDocument reads back as a record with no fields.
            if (_map == null) return;

            Iterator i = _map.keySet().iterator();
            while (i.hasNext()) {
                String key = (String)i.next();
                Data info = (Data)_map.get(key);

                switch (info.getType()) {
                    case Cv_Type_U32 :
                        mb.write_string(key);
                        // The unsigned value is kept as a Long, but only its low 32 bits are
                        // written. So 4294967295 goes out as the int -1, and readFields restores
                        // it through setFieldU32.
                        Long vUint32 = (Long)info.getValue();
                        mb.write_octet((byte)Cv_Type_U32);
                        mb.write_int(vUint32.intValue());
                        break;
                    case Cv_Type_S32 :
                        mb.write_string(key);
                        Integer vInt32 = (Integer)info.getValue();
                        mb.write_octet((byte)Cv_Type_S32);
                        mb.write_int(vInt32.intValue());
                        break;
                    case Cv_Type_S64 :
                        mb.write_string(key);
                        Long vInt64 = (Long)info.getValue();
                        mb.write_octet((byte)Cv_Type_S64);
                        mb.write_long(vInt64.longValue());
                        break;
                    case Cv_Type_StringA :
                        mb.write_string(key);
                        String vStr = (String)info.getValue();
                        mb.write_octet((byte)Cv_Type_StringA);
                        mb.write_string(vStr);
                        break;
                    case Cv_Type_DateTimeA :
                        mb.write_string(key);
                        String vDateTime = (String)info.getValue();
                        mb.write_octet((byte)Cv_Type_DateTimeA);
                        mb.write_string(vDateTime);
                        break;
                    case Cv_Type_ExpirationDateA :
                        mb.write_string(key);
                        String vExpDate = (String)info.getValue();
                        mb.write_octet((byte)Cv_Type_ExpirationDateA);
                        mb.write_string(vExpDate);
                        break;
                    case Cv_Type_MoneyA :
                        mb.write_string(key);
                        // Money and numeric values each take two strings after the type octet: the
                        // amount, then the currency or precision. readFields reads them back in
                        // this same order.
                        CcApiMoney vMoney = (CcApiMoney)info.getValue();
                        mb.write_octet((byte)Cv_Type_MoneyA);
                        mb.write_string(vMoney.getAmount());
                        mb.write_string(vMoney.getCurrency());
                        break;
                    case Cv_Type_NumericA :
                        mb.write_string(key);
                        CcApiNumeric vNumeric = (CcApiNumeric)info.getValue();
                        mb.write_octet((byte)Cv_Type_NumericA);
                        mb.write_string(vNumeric.getAmount());
                        mb.write_string(vNumeric.getPrecision());
                        break;
                    case Cv_Type_StartDateA :
                        mb.write_string(key);
                        String vStartDate = (String)info.getValue();
                        mb.write_octet((byte)Cv_Type_StartDateA);
                        mb.write_string(vStartDate);
                        break;

                    case Cv_Type_Map :
                        // each nested record is written as its own keyed entry
                        Record vRecord = (Record)info.getValue();
                        // With three records under "item", the key is written three times, each
                        // time followed by one child's encoding; countFields counts children one
                        // by one to match.
                        int length = vRecord.size();
                        for (int inx=0; inx<length; inx++) {
                            mb.write_string(key);
                            CcApiRecord vMap = vRecord.get(inx);
                            vMap.convertDocumentToMessageBuffer(mb);
                        }
                        break;
                }
            }
            
        } catch (UnsupportedEncodingException ex) {
            throw new CcApiProcessException(ex);
        } 
    }    

    /**
     * Reads a record written by convertDocumentToMessageBuffer into this one. The leading map tag
     * is read and discarded, and the count then tells readFields how many entries follow. Fields
     * are added through the normal setters, so an existing scalar with the same key is overwritten
     * while nested records are appended to any already present.
     */
    protected void convertMessageBufferToDocument(MessageBuffer mb) throws CcApiBadKeyException,
                                                                           CcApiBadValueException {
        mb.read_octet();
        int cntr = mb.read_int();

         readFields(mb, cntr);
    }

    /**
     * Reads cntr entries of key, type octet and value from mb, storing each through the matching
     * setter. A map entry reads its own count and recurses into a child made by addRecord, so
     * nesting depth follows the data. A key that checkKey rejects raises CcApiBadKeyException and
     * stops reading, keeping the entries stored so far.
     */
    private void readFields(MessageBuffer mb, int cntr) throws CcApiBadKeyException,
                                                                CcApiBadValueException {

        int type = Cv_Type_Undefined;

        for (int inx=0; inx<cntr; inx++) {
            String key = mb.read_string();
            type = mb.read_octet();

            switch(type) {
                case Cv_Type_U32 :
                    // setFieldU32 re-widens the raw int, so a -1 read here is stored as
                    // 4294967295.
                    Integer inpU32 = new Integer(mb.read_int());
                    setFieldU32(key, inpU32);
                    break;
                case Cv_Type_S32 :
                    Integer inpInt32 = new Integer(mb.read_int());
                    setFieldS32(key, inpInt32);
                    break;
                case Cv_Type_S64 :
                    Long inpLong = new Long(mb.read_long());
                    setFieldS64(key, inpLong);
                    break;
                case Cv_Type_StringA :
                    String inpStr = mb.read_string();
                    setFieldString(key, inpStr);
                    break;
                case Cv_Type_DateTimeA :
                    String inpDateTime = mb.read_string();
                    setFieldDateTime(key, inpDateTime);
                    break;
                case Cv_Type_ExpirationDateA :
                    String inpExpDate = mb.read_string();
                    setFieldExpirationDate(key, inpExpDate);
                    break;
                case Cv_Type_MoneyA :
                    String inpAmt = mb.read_string();
                    String inpCurrency = mb.read_string();
                    CcApiMoney inpMoney = new CcApiMoney(inpAmt, inpCurrency);
                    setFieldMoney(key, inpMoney);
                    break;
                case Cv_Type_NumericA :
                    String inpNumAmt = mb.read_string();
                    String inpNumPrec = mb.read_string();
                    CcApiNumeric inpNumeric = new CcApiNumeric(inpNumAmt, inpNumPrec);
                    setFieldNumeric(key, inpNumeric);
                    break;
                case Cv_Type_StartDateA :
                    String inpStartDate = mb.read_string();
                    setFieldStartDate(key, inpStartDate);
                    break;
                case Cv_Type_Map :
                    // The child's count comes straight after the map tag, mirroring the count
                    // written by the nested convertDocumentToMessageBuffer call.
                    int cntr2 = mb.read_int();
                    CcApiRecord objRecord = addRecord(key);
                    objRecord.readFields(mb, cntr2);

                    break;
                // Any other type octet sets no field for this key.
                default:
                    break;
            }
        }
    }

    /**
     * Two records are equal when they are the same class and hold the same keys with equal Data
     * slots, compared by Data.equals; nested records take part only through that comparison. Two
     * records with no map are equal, and a record with a map never equals one without.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if ((obj == null) || (getClass() != obj.getClass()))
            return false;

        TreeMap localMap = _map;
        TreeMap objectToCompareMap = ((CcApiRecord)obj).getTreeMap();

        if ((localMap == null) || (objectToCompareMap == null)) {
            if (localMap == objectToCompareMap) {
                return true;
            } else {
                return false;
            }
        }

        // Equal sizes let the two sorted key iterators be walked in lockstep. Since both TreeMaps
        // order keys the same way, equal key sets produce identical sequences, so the first
        // mismatched pair proves the key sets differ.
        if (localMap.size() == objectToCompareMap.size()) {
            int size = localMap.size();
            if (size == 0) {
                return true;
            }

            Iterator i = localMap.keySet().iterator();

            Iterator j = objectToCompareMap.keySet().iterator();
            while (i.hasNext()) {
                String iKey = (String)i.next();
                String jKey = (String)j.next();

                Data iValue = null;
                Data jValue = null;
                if (iKey.equals(jKey)) {
                    iValue = (Data)localMap.get(iKey);
                    jValue = (Data)objectToCompareMap.get(jKey);
                    if (!iValue.equals(jValue))
                        return false;
                } else {
                    return false;
                }
            }
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Returns the stored type tag for key, or Cv_Type_Undefined when the record is empty or the
     * key is absent. A null or empty key raises CcApiBadKeyException.
     */
    protected int getDataType(String key) throws CcApiBadKeyException {

        checkKey(key);

        int returnValue = CcApiRecord.Cv_Type_Undefined;

        if (_map == null) {
            returnValue = CcApiRecord.Cv_Type_Undefined;
        } else {
            Data value = (Data)_map.get(key);

            if (value == null) {
                returnValue = CcApiRecord.Cv_Type_Undefined;
            } else {
                returnValue = value.getType();
            }
        }
        return returnValue;
    }

    /**
     * Serves as the lookup for every typed getter. It returns null when the record is empty, the
     * key is absent, or the slot holds a different type, so getFieldString on a key set by
     * setFieldS32 yields null rather than a ClassCastException.
     */
    private Object getValueOfType(String key, int type) throws CcApiBadKeyException {

        checkKey(key);

        Object returnValue = null;

        if (_map == null) {
            returnValue = null;
        } else {
            Data value = (Data)_map.get(key);

            if (value == null) {
                returnValue = null;
            } else {
                if (type != value.getType()) {
                    returnValue = null;
                } else {
                    returnValue = value.getValue();
                }
            }
        }
        return returnValue;
    }


    public String getFieldDateTime(String key) throws CcApiBadKeyException {
        return (String)getValueOfType(key, CcApiRecord.Cv_Type_DateTimeA);
    }

    public String getFieldExpirationDate(String key) throws CcApiBadKeyException {
        return (String)getValueOfType(key, CcApiRecord.Cv_Type_ExpirationDateA);
    }

    public CcApiMoney getFieldMoney(String key) throws CcApiBadKeyException {
        return (CcApiMoney)getValueOfType(key, CcApiRecord.Cv_Type_MoneyA);
    }

    public CcApiNumeric getFieldNumeric(String key) throws CcApiBadKeyException {
        return (CcApiNumeric)getValueOfType(key, CcApiRecord.Cv_Type_NumericA);
    }

    public Integer getFieldS32(String key) throws CcApiBadKeyException {
        return (Integer)getValueOfType(key, CcApiRecord.Cv_Type_S32);
    }

    public Long getFieldS64(String key) throws CcApiBadKeyException {
        return (Long)getValueOfType(key, CcApiRecord.Cv_Type_S64);
    }

    public String getFieldStartDate(String key) throws CcApiBadKeyException {
        return (String)getValueOfType(key, CcApiRecord.Cv_Type_StartDateA);
    }

    public String getFieldString(String key) throws CcApiBadKeyException {
        return (String)getValueOfType(key, CcApiRecord.Cv_Type_StringA);
    }

    /**
     * U32 values are stored as a Long between 0 and 4294967295, and intValue hands back the
     * original bit pattern, so a stored 4294967295 returns -1. Returns null when the key is absent
     * or not U32.
     */
    public Integer getFieldU32(String key) throws CcApiBadKeyException {
        Long value = (Long)getValueOfType(key, CcApiRecord.Cv_Type_U32);
        Integer returnValue = null;

        if (value != null) {
            returnValue = new Integer(value.intValue());
        }
        return returnValue;
    }

    /**
     * Returns the first child as reported by the key's Record, or null when the key is absent or
     * does not hold nested records.
     */
    public CcApiRecord getFirstRecord(String key) throws CcApiBadKeyException {

        checkKey(key);
        CcApiRecord returnValue = null;

        Record value = (Record)getValueOfType(key, CcApiRecord.Cv_Type_Map);
        if (value != null) {
            returnValue = value.getFirstRecord();
        }
        return returnValue;
    }

    /**
     * Uses the same lookup as getFirstRecord but asks the Record for its next child; returns null
     * when the key holds no records.
     */
    public CcApiRecord getNextRecord(String key) throws CcApiBadKeyException {

        checkKey(key);
        CcApiRecord returnValue = null;
        Record value = (Record)getValueOfType(key, CcApiRecord.Cv_Type_Map);
        if (value != null) {
            returnValue = value.getNextRecord();
        }
        return returnValue;
    }

    /**
     * Counts the entries convertDocumentToMessageBuffer will write: one per scalar field plus one
     * per nested record. A string field and a key holding three records give 4. A slot whose type
     * matches no case adds nothing, matching the writer, which also skips it.
     */
    private int countFields() {

        int returnValue = 0;

        if (_map == null) {
            returnValue = 0;
        } else {
            Iterator i = _map.keySet().iterator();
            while (i.hasNext()) {
                String key = (String)i.next();
                Data info = (Data)_map.get(key);

                switch (info.getType()) {

                    case Cv_Type_S32 :
                    case Cv_Type_S64 :
                    case Cv_Type_StringA :
                    case Cv_Type_DateTimeA :
                    case Cv_Type_ExpirationDateA :
                    case Cv_Type_MoneyA :
                    case Cv_Type_NumericA :
                    case Cv_Type_U32 :
                    case Cv_Type_StartDateA :
                        returnValue++;
                        break;
                    case Cv_Type_Map :
                        Record vRecord = (Record)info.getValue();
                        returnValue += vRecord.size();
                        break;
                }
            }
        }


        return returnValue;
    }

    private String[] getKeys() {
        String[] returnValue = null;

        if (_map != null) {
            Object[] keys = _map.keySet().toArray();
            returnValue = (String[])keys;
        }

        return returnValue;
    }

    /**
     * Returns an Enumeration over the key's nested records, or null when the key is absent or
     * holds a scalar. A null or empty key raises CcApiBadKeyException via getValueOfType.
     */
    public Enumeration getRecords(String key) throws CcApiBadKeyException {

        Enumeration returnValue = null;
        Record r = (Record)getValueOfType(key, CcApiRecord.Cv_Type_Map);
        if (r != null) {
            returnValue = r.elements();
        }

        return returnValue;
    }

    /**
     * Returns the live map itself, not a copy; equals uses it to read another record's fields.
     */
    protected TreeMap getTreeMap() {
        return _map;
    }

    /**
     * Clears this record and, depth first, every nested record, removing each entry with
     * Iterator.remove (which TreeMap allows during iteration) before dropping the map. Afterwards
     * getters return null, getDataType returns Cv_Type_Undefined and the record encodes as an
     * empty map, until a setter or addRecord creates a new map.
     */
    public void release() {

        if (_map == null) return;

        if (_map.size() > 0) {

            Iterator i = _map.keySet().iterator();

            while (i.hasNext()) {
                String key = (String)i.next();
                Data info = (Data)_map.get(key);

                switch (info.getType()) {
                    case Cv_Type_S32 :
                    case Cv_Type_S64 :
                    case Cv_Type_StringA :
                    case Cv_Type_DateTimeA :
                    case Cv_Type_ExpirationDateA :
                    case Cv_Type_MoneyA :
                    case Cv_Type_NumericA :
                    case Cv_Type_U32 :
                    case Cv_Type_StartDateA :
                        i.remove();
                        break;
                    case Cv_Type_Map :
                        Record vRecord = (Record)info.getValue();
                        int tot = vRecord.size();
                        for (int inx=0; inx<tot; inx++) {
                            CcApiRecord record = vRecord.get(inx);
                            record.release();
                        }
                        i.remove();
                        break;
                }
            }
        }
        _map = null;
    }

    /**
     * Returns the Data slot for key, creating the map and an empty slot as needed; the caller must
     * then call setValue with the value and type. If an existing slot held nested records and a
     * different type is requested, each child is released first. So replacing a list with, say, a
     * string also empties the old children.
     */
    private Data getOrCreateData(String key, int type) throws CcApiBadKeyException {

        checkKey(key);

        if (_map == null) {
            _map = new TreeMap();
        }

        Data returnValue = (Data)_map.get(key);

        if (returnValue == null) {
            returnValue = new Data();
            _map.put(key, returnValue);
        } else {
            // nested records are released when the field changes type
            if (type != returnValue.getType()) {
                if (returnValue.getType() == CcApiRecord.Cv_Type_Map) {
                    Record record = (Record)returnValue.getValue();
                    int recordCount = record.size();
                    for (int i=0; i<recordCount; i++)
                        record.get(i).release();
                }
            }
        }
        return returnValue;
    }

    /**
     * Stores the date-time string as given, without checking its format. The key is checked first,
     * so a null key with a null value raises CcApiBadKeyException. A null value raises
     * CcApiBadValueException and leaves any existing field untouched.
     */
    public void setFieldDateTime(String key, String value) throws CcApiBadKeyException,
                                                                  CcApiBadValueException {
        checkKey(key);

        if (value == null) {
            throw new CcApiBadValueException();
        } else {
            getOrCreateData(key,CcApiRecord.Cv_Type_DateTimeA ).setValue(value,
                                                                         CcApiRecord.Cv_Type_DateTimeA );
        }
    }

    /**
     * Follows the same rules as setFieldDateTime, but stores under the expiration-date tag, so
     * only getFieldExpirationDate reads it back.
     */
    public void setFieldExpirationDate(String key, String value) throws CcApiBadKeyException,
                                                                         CcApiBadValueException {
        checkKey(key);

        if (value == null) {
            throw new CcApiBadValueException();
        } else {
            getOrCreateData(key,CcApiRecord.Cv_Type_ExpirationDateA ).setValue(value,
                                                                               CcApiRecord.Cv_Type_ExpirationDateA );
        }
    }

    /**
     * Rejects a null money object, or one with a null amount or currency, with
     * CcApiBadValueException before touching the map.
     */
    public void setFieldMoney(String key, CcApiMoney value) throws CcApiBadKeyException,
                                                                   CcApiBadValueException {
        checkKey(key);

        if ((value == null) || (value.getAmount() == null) || (value.getCurrency() == null)) {
            throw new CcApiBadValueException();
        } else {
            // The record keeps its own CcApiMoney built from the two strings rather than the
            // caller's instance.
            CcApiMoney money = new CcApiMoney(value.getAmount(), value.getCurrency());
            getOrCreateData(key, CcApiRecord.Cv_Type_MoneyA ).setValue(money,
                                                                       CcApiRecord.Cv_Type_MoneyA );
        }
    }

    /**
     * Applies the same checks as setFieldMoney, with precision in place of currency. The stored
     * CcApiNumeric is a new instance built from the caller's amount and precision.
     */
    public void setFieldNumeric(String key, CcApiNumeric value) throws CcApiBadKeyException,
                                                                       CcApiBadValueException {
        checkKey(key);

        if ((value == null) || (value.getAmount() == null) || (value.getPrecision() == null)) {
            throw new CcApiBadValueException();
        } else {
            CcApiNumeric numeric = new CcApiNumeric(value.getAmount(), value.getPrecision());
            getOrCreateData(key,CcApiRecord.Cv_Type_NumericA ).setValue(numeric,
                                                                        CcApiRecord.Cv_Type_NumericA );
        }
    }

    /**
     * This primitive overload cannot receive null, so only a bad key can make it fail.
     */
    public void setFieldS32(String key, int S32) throws CcApiBadKeyException {

        checkKey(key);
        Integer value = new Integer(S32);
        getOrCreateData(key, CcApiRecord.Cv_Type_S32).setValue(value, CcApiRecord.Cv_Type_S32);
    }

    /**
     * In this boxed overload, a null value raises CcApiBadValueException; otherwise the caller's
     * Integer is stored as is.
     */
    public void setFieldS32(String key, Integer S32) throws CcApiBadKeyException,
                                                              CcApiBadValueException {
        checkKey(key);

        if (S32 == null) {
            throw new CcApiBadValueException();
        } else {
            getOrCreateData(key, CcApiRecord.Cv_Type_S32).setValue(S32, CcApiRecord.Cv_Type_S32);
        }
    }

    /**
     * Like setFieldS32(String, int), this primitive overload can be rejected only for its key.
     */
    public void setFieldS64(String key, long S64) throws CcApiBadKeyException {

        checkKey(key);
        Long value = new Long(S64);
        getOrCreateData(key, CcApiRecord.Cv_Type_S64).setValue(value, CcApiRecord.Cv_Type_S64);
    }

    public void setFieldS64(String key, Long S64) throws CcApiBadKeyException,
                                                              CcApiBadValueException {
        checkKey(key);

        if (S64 == null) {
            throw new CcApiBadValueException();
        } else {
            getOrCreateData(key, CcApiRecord.Cv_Type_S64).setValue(S64, CcApiRecord.Cv_Type_S64);
        }
    }

    /**
     * Follows the same rules as setFieldDateTime, under the start-date tag.
     */
    public void setFieldStartDate(String key, String value) throws CcApiBadKeyException,
                                                                   CcApiBadValueException {
        checkKey(key);

        if (value == null) {
            throw new CcApiBadValueException();
        } else {
            getOrCreateData(key,CcApiRecord.Cv_Type_StartDateA ).setValue(value,
                                                                          CcApiRecord.Cv_Type_StartDateA );
        }
    }

    /**
     * Strings are stored raw; escaping happens only when they are written as XML.
     */
    public void setFieldString(String key, String value) throws CcApiBadKeyException,
                                                                CcApiBadValueException {
        checkKey(key);

        if (value == null) {
            throw new CcApiBadValueException();
        } else {
            getOrCreateData(key,CcApiRecord.Cv_Type_StringA ).setValue(value,
                                                                       CcApiRecord.Cv_Type_StringA );
        }

    }

    public void setFieldU32(String key, int u32_val) throws CcApiBadKeyException {

        checkKey(key);
        // stored as an unsigned value in a Long
        long temp = (u32_val & 0xFFFFFFFFl);
        // The long literal in the mask matters: with an int mask the result would stay -1 and
        // widen to -1L. Here -1 becomes 4294967295 and 5 stays 5.
        Long value = new Long(temp);
        getOrCreateData(key, CcApiRecord.Cv_Type_U32).setValue(value, CcApiRecord.Cv_Type_U32);
    }

    /**
     * This boxed overload uses the same zero-extension; a null value raises
     * CcApiBadValueException.
     */
    public void setFieldU32(String key, Integer u32_val) throws CcApiBadKeyException,
                                                                CcApiBadValueException {
        checkKey(key);

        if (u32_val == null) {
            throw new CcApiBadValueException();
        } else {
            Data data = getOrCreateData(key, CcApiRecord.Cv_Type_U32);
            long temp = (u32_val.intValue() & 0xFFFFFFFFl);
            Long value = new Long(temp);
            data.setValue(value, CcApiRecord.Cv_Type_U32);
        }
    }

    /**
     * Renders xmlRecord, not this, as an element named stage. It contains one child element per
     * scalar field, each with a DataType attribute except plain strings, and one element per
     * nested record named after its key. A record with no map yields "", so empty children vanish.
     * Money 10 USD under "amt" and string "a<b" under "name" give <Req><amt DataType="Money"
     * Currency="USD">10</amt><name>a[b</name></Req>. Keys and stage are inserted as given.
     */
    public String toXmlString(CcApiRecord xmlRecord, String stage) {
        if (xmlRecord._map == null)
            return "";

        StringBuffer buf = new StringBuffer();

        buf.append(new StringBuffer("<").append(stage).append(">").toString());

        if (xmlRecord._map != null) {

            Iterator i = xmlRecord._map.keySet().iterator();

            while (i.hasNext()) {
                String key = (String)i.next();
                Data info = (Data)xmlRecord._map.get(key);

                switch (info.getType()) {

                    case Cv_Type_S32 :

                        Integer vInt32 = (Integer)info.getValue();
                        buf.append(new StringBuffer("<").append(key).append(" DataType=").append("\"S32\">").append(vInt32).append("</").append(key).append(">").toString());
                        break;
                    case Cv_Type_S64 :

                        Long vInt64 = (Long)info.getValue();
                        buf.append(new StringBuffer("<").append(key).append(" DataType=").append("\"S64\">").append(vInt64).append("</").append(key).append(">").toString());
                        break;

                    case Cv_Type_StringA :
                        String vStr = (String)info.getValue();
                        buf.append(new StringBuffer("<").append(key).append(">").append(escapeXml(vStr)).append("</").append(key).append(">").toString());
                        break;
                    case Cv_Type_DateTimeA :

                        String vDateTime = (String)info.getValue();
                        buf.append(new StringBuffer("<").append(key).append(" DataType=").append("\"DateTime\">").append(escapeXml(vDateTime)).append("</").append(key).append(">").toString());
                        break;
                    case Cv_Type_ExpirationDateA :

                        String vExpDate = (String)info.getValue();
                        buf.append(new StringBuffer("<").append(key).append(" DataType=").append("\"ExpirationDate\">").append(escapeXml(vExpDate)).append("</").append(key).append(">").toString());
                        break;
                    case Cv_Type_MoneyA :

                        CcApiMoney vMoney = (CcApiMoney)info.getValue();
                        buf.append(new StringBuffer("<").append(key).append(" DataType=").append("\"Money\" Currency=\"").append(escapeXml(vMoney.getCurrency())).append("\">").append(escapeXml(vMoney.getAmount())).append("</").append(key).append(">").toString());
                        break;
                    case Cv_Type_NumericA :

                        CcApiNumeric vNumeric = (CcApiNumeric)info.getValue();
                        // Only the amount of a numeric value is written; its precision is not
                        // included.
                        buf.append(new StringBuffer("<").append(key).append(" DataType=").append("\"Numeric\">").append(escapeXml(vNumeric.getAmount())).append("</").append(key).append(">").toString());
                        break;
                    case Cv_Type_StartDateA :

                        String vStartDate = (String)info.getValue();
                        buf.append(new StringBuffer("<").append(key).append(" DataType=").append("\"StartDate\">").append(escapeXml(vStartDate)).append("</").append(key).append(">").toString());
                        break;
                    case Cv_Type_U32 :

                        Long inpLong = (Long)info.getValue();
                        // The value is printed through intValue, so a stored 4294967295 appears as
                        // -1, matching getFieldU32.
                        buf.append(new StringBuffer("<").append(key).append(" DataType=").append("\"U32\">").append(inpLong.intValue()).append("</").append(key).append(">").toString());
                        break;

                    case Cv_Type_Map :
                        Record vRecord = (Record)info.getValue();

                        int length = vRecord.size();
                        for (int inx=0; inx<length; inx++) {
                            CcApiRecord vMap = vRecord.get(inx);
                            // A failure while rendering one child is printed to standard error and
                            // the rest continues. Nothing from the failed child is appended,
                            // because the append runs only after the nested call returns.
                            try {
                                buf.append(toXmlString(vMap, key));
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }

        buf.append(new StringBuffer("</").append(stage).append(">").toString());


        return buf.toString();
    }

    /**
     * Every accessor goes through here. A null or zero-length key raises CcApiBadKeyException; any
     * other string, including whitespace, is accepted.
     */
    private void checkKey(String key) throws CcApiBadKeyException {
        if (key == null) {
            throw new CcApiBadKeyException();
        } else if (key.length() == 0) {
            throw new CcApiBadKeyException();
        }
    }

    /**
     * Writes this record as an element named name, with scalar fields as attributes in key order
     * and each nested record as a child element named after its key, one indent level deeper. With
     * no children the tag closes as "/>". Otherwise ">" ends the start tag, children follow on
     * their own lines and an indented closing tag comes last. At level 0 this gives <CcApiRecord
     * id="5">, then two spaces and <item a="1"/>, then </CcApiRecord>. A null writer raises
     * CcApiWriterException.
     */
    protected void writeTo(PrintWriter out, String name, int indentLevel, boolean doIndent) throws CcApiWriterException {

        boolean hasChildren = false;
        boolean first = true;

        if (out == null)
            throw new CcApiWriterException();
        else
        {
            if (doIndent)
                writeIndent(out, indentLevel);
            out.print(new StringBuffer("<").append(name).toString());
            out.flush();

            if (_map != null) {

                // scalar fields are written as attributes first, nested records as child elements after
                Iterator attribs = _map.keySet().iterator();

                String key;
                Data attrib;

                while (attribs.hasNext()) {
                    key = (String)attribs.next();
                    attrib = (Data)_map.get(key);

                    switch (attrib.getType()) {
                        case Cv_Type_U32 :
                            Long vUint32 = (Long)attrib.getValue();
                            // U32 is printed through intValue, so 4294967295 shows as -1; numeric
                            // fields are written without escaping.
                            out.print(new StringBuffer(" ").append(key).append("=\"").append(vUint32.intValue()).append("\"").toString());
                            out.flush();
                            break;
                        case Cv_Type_S32 :
                            Integer vInt32 = (Integer)attrib.getValue();
                            out.print(new StringBuffer(" ").append(key).append("=\"").append(vInt32).append("\"").toString());
                            out.flush();
                            break;
                        case Cv_Type_S64 :
                            Long vInt64 = (Long)attrib.getValue();
                            out.print(new StringBuffer(" ").append(key).append("=\"").append(vInt64).append("\"").toString());
                            out.flush();
                            break;
                        case Cv_Type_StringA :
                            String vStr = (String)attrib.getValue();
                            out.print(new StringBuffer(" ").append(key).append("=\"").append(escapeXml(vStr)).append("\"").toString());
                            out.flush();
                            break;
                        case Cv_Type_DateTimeA :
                            String vDateTime = (String)attrib.getValue();
                            out.print(new StringBuffer(" ").append(key).append("=\"").append(escapeXml(vDateTime)).append("\"").toString());
                            out.flush();
                            break;
                        case Cv_Type_ExpirationDateA :
                            String vExpDate = (String)attrib.getValue();
                            out.print(new StringBuffer(" ").append(key).append("=\"").append(escapeXml(vExpDate)).append("\"").toString());
                            out.flush();
                            break;
                        case Cv_Type_MoneyA :
                            CcApiMoney vMoney = (CcApiMoney)attrib.getValue();
                            // Only the amount is written for money here, and likewise for numeric
                            // values below; currency and precision get no attribute.
                            out.print(new StringBuffer(" ").append(key).append("=\"").append(escapeXml(vMoney.getAmount())).append("\"").toString());
                            out.flush();
                            break;
                        case Cv_Type_NumericA :
                            CcApiNumeric vNumeric = (CcApiNumeric)attrib.getValue();
                            out.print(new StringBuffer(" ").append(key).append("=\"").append(escapeXml(vNumeric.getAmount())).append("\"").toString());
                            out.flush();
                            break;
                        case Cv_Type_StartDateA :
                            String vStartDate = (String)attrib.getValue();
                            out.print(new StringBuffer(" ").append(key).append("=\"").append(escapeXml(vStartDate)).append("\"").toString());
                            out.flush();
                            break;
                        case Cv_Type_Map :
                        default :
                            break;
                    }
                }

                // A second pass over the same keys ensures all attributes are on the start tag
                // before any child element is printed.
                attribs = _map.keySet().iterator();
                while (attribs.hasNext()) {
                    key = (String)attribs.next();
                    attrib = (Data)_map.get(key);

                    switch (attrib.getType()) {
                        case Cv_Type_Map :
                            Record vRecord = (Record)attrib.getValue();

                            // The first flag makes the start tag close with ">" only once, before
                            // the first child, however many keys hold records.
                            if (first) {
                                out.println(">");
                                out.flush();
                                first = false;
                            }

                            // The level is raised for the children and lowered again after them,
                            // so siblings under different keys share one level and the closing tag
                            // uses the caller's level.
                            indentLevel += 1;
                            int length = vRecord.size();
                            for (int inx=0; inx<length; inx++) {
                                hasChildren = true;
                                CcApiRecord vMap = vRecord.get(inx);
                                vMap.writeTo(out, key, indentLevel, doIndent);
                            }

                            indentLevel -= 1;
                            break;
                        default :
                            break;
                    }
                }

            }

            // Indentation for the closing tag is printed only when there are children, since "/>"
            // continues the start tag's line.
            if (doIndent && hasChildren)
                writeIndent(out, indentLevel);

            if (hasChildren) {
                out.println(new StringBuffer("</").append(name).append(">").toString());
                out.flush();
            } else {
                out.println("/>");
                out.flush();
            }
        }
    }

    /**
     * Writes the whole tree with a root element named CcApiRecord, indenting two spaces per level.
     * Any exception from the nested writer, including its own CcApiWriterException, comes out
     * wrapped in a new CcApiWriterException.
     */
    public void writeTo(Writer out) throws CcApiWriterException {

        if (out == null) {
            throw new CcApiWriterException();
        }
        try {
            writeTo(new PrintWriter(out), "CcApiRecord", 0, true);
        } catch (Exception e) {
            throw new CcApiWriterException(e);
        }
    }

    /**
     * Works like writeTo(Writer) with a caller-chosen root element name. The name is checked
     * before out, so a call with both null raises CcApiBadKeyException.
     */
    public void writeTo(Writer out, String name) throws CcApiWriterException,
                                                        CcApiBadKeyException {

        if (name == null) {
            throw new CcApiBadKeyException();
        }

        if (out == null) {
            throw new CcApiWriterException();
        }
        try {
            writeTo(new PrintWriter(out), name, 0, true);
        } catch (Exception e) {
            throw new CcApiWriterException(e);
        }
    }

}
