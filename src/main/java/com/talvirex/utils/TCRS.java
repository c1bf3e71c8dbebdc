/*
 * Parses a binary record set: a 16-byte info text, a field count, fixed-size field descriptors, a
 * record count, fixed-size records, and a sized block of variable-length data. ImportData
 * validates every length before reading and copies exactly one set into m_bts, starting at index
 * 0. buildMRS chains several sets that lie back to back in one buffer. Readers position a row with
 * moveTo or IsEof, which fill m_curRecordOffs, and only then call the typed getters. addRecords
 * appends another set with the same layout by rebuilding the byte array.
 */
package com.talvirex.utils;

import com.talvirex.quote.ENOFloat;

import java.util.Vector;

public class TCRS
{
    /**
     * Returned by ImportData when the bytes at the offset do not form a complete record set;
     * buildMRS stops on it.
     */
    private static final int ENOREC_FORMAT_ERR = -1;

	private static final int RECORDSET_INFO_LENGTH = 16;
	
    private static final String errorInfo = "error";

    /**
     * Offset in m_bts where the variable-length data starts, counted just past the 4-byte size
     * that precedes it; records end at nRecsSize - 4.
     */
    protected int nRecsSize;

    /**
     * Parses record sets one after another until the buffer ends or a set fails to parse; bytes
     * after a failed set are dropped, and an offset at or past the end yields an empty array.
     */
    public static TCRS[] buildMRS(byte[] pData, int nOffset)
    {
        Vector mrs = new Vector();
        int nDataSize = pData.length;
        int offset = nOffset;
        while (offset < nDataSize)
        {
            TCRS p = new TCRS();
            offset = p.ImportData(pData, offset);
            // A parse failure ends the loop, and the half-filled object is not kept.
            if (offset == ENOREC_FORMAT_ERR)
                break;
            mrs.addElement(p);
        }

        TCRS[] trs = new TCRS[mrs.size()];
        for (int i = 0; i < mrs.size(); i++)
        {
            trs[i] = (TCRS) mrs.elementAt(i);
        }
        return trs;
    }

    /**
     * This set's own bytes, copied by ImportData so that index 0 is the start of the info text.
     */
    private byte[] m_bts;

    /**
     * Offset of the first record in m_bts; the record count sits in the 4 bytes just before it.
     */
    protected int m_nDataPos;

    private String m_ResInfo;

    /**
     * Absolute index into m_bts, not a row number.
     */
    private int m_curRecordPos; // 当前记录的位置

    /**
     * One {position, length} pair per field for the current row; the length is filled only for
     * variable-length fields.
     */
    private int[][] m_curRecordOffs;

    private Vector m_fields;

    private int m_nRecords; // 记录数

    private int m_nFields; // 字段数

    /**
     * Sum of the field lengths after CalculateRecordSize lays the fields out; moveTo and moveNext
     * step by it.
     */
    private int nRecordSize; // 每条记录的大小

    public TCRS()
    {
        m_bts = null;
        init();
    }

    /**
     * ImportData replaces m_bts with its own copy; if parsing fails, the array passed in stays as
     * m_bts while the counts may be left partly set.
     */
    public TCRS(byte[] bts)
    {
        m_bts = bts;
        init();
        ImportData(bts, 0);
    }

    private void init()
    {
        m_nDataPos = 0;
        m_curRecordPos = 0;
        m_fields = new Vector();
        m_nRecords = 0;
        m_nFields = 0;
    }

    /**
     * 获取数据集中记录的数目
     * 
     * @return 返回接收到的数据集中的所包含的记录条数
     */
    public int getRecords()
    {
        return m_nRecords;
    }

    /**
     * 获取数据集中字段的数目
     * 
     * @return 返回接收到的数据集中的所包含的字段数目
     */
    public int getFields()
    {
        return m_nFields;
    }

    public byte[] getData()
    {
        return m_bts;
    }

    /**
     * Reads field 0 of row 0, so a result set is expected to carry its value in its first field.
     */
    public int getIntRes()
    {
        moveTo(0);
        return getInt(0);
    }

    public String getStrRes()
    {
        moveTo(0);
        return toString(0);
    }

    public String getErrMsg()
    {
        moveTo(0);
        return toString(0);
    }

    /**
     * Compared with equals, so the decoded info text must match errorInfo exactly.
     */
    public boolean IsError()
    {
        return errorInfo.equals(m_ResInfo);
    }

    /**
     * 获得命令返回的描述字符串
     * 
     * @return 返回命令执行的返回结果描述字符串,长度为16字节
     */
    public String getRecordInfo()
    {
        return m_ResInfo;
    }

    /**
     * Also refreshes the field offsets for the current row when it returns false, so the usual
     * loop is moveFirst, then while !IsEof read and moveNext.
     */
    public boolean IsEof()
    {
        if (m_bts == null || m_nRecords < 1 || m_curRecordPos >= nRecsSize - 4)
            return true;
        setRecordOffs();
        return false;
    }

    /**
     * 跳到一条记录的开始位置，也就是下一条记录
     */
    public void moveNext()
    {
        // Does not check bounds or refresh offsets; the next IsEof or moveTo does that.
        m_curRecordPos += nRecordSize;
    }

    /**
     * 获取当前记录指定字段的值，该字段数据类型必须为字节型
     * 
     * @@param nColIndex[in] 指定字段的索引
     * @@return 返回指定字段的值
     */
    public byte getByte(int nColIndex)
    {
        // Valid only after moveTo or a false IsEof has filled m_curRecordOffs for this row.
        int nPos = m_curRecordOffs[nColIndex][0];
        return m_bts[nPos];
    }

    /**
     * 获取当前记录指定字段的值，该字段数据类型必须为字节型
     * 
     * @@param fieldName[in] 指定字段的名称
     * @@return 返回指定字段的值,如果找不到指定字段则返回－1
     */
    public byte getByte(String fieldName)
    {
        int nColIndex = getFieldIndex(fieldName);
        // A stored -1 cannot be told apart from a missing field.
        return (nColIndex == -1) ? (byte) -1 : getByte(nColIndex);
    }

    /**
     * 获取当前记录指定字段的值，该字段数据类型必须为短整型
     * 
     * @@param nColIndex[in] 指定字段的索引
     * @@return 返回指定字段的值
     */
    public int getShortInt(int nColIndex)
    {
        int nPos = m_curRecordOffs[nColIndex][0];
        return ENOUtils.bytes2Short(m_bts, nPos);
    }

    /**
     * 获取当前记录指定字段的值，该字段数据类型必须为短整型
     * 
     * @@param fieldName[in] 指定字段的名称
     * @@return 返回指定字段的值,如果找不到指定字段则返回－1
     */
    public int getShortInt(String fieldName)
    {
        int nColIndex = getFieldIndex(fieldName);
        return (nColIndex == -1) ? -1 : getShortInt(nColIndex);
    }

    public ENOFloat getENOFloat(int nColIndex)
    {
        // The value is built from the field's 4-byte integer.
        return new ENOFloat(getInt(nColIndex));
    }

    public ENOFloat getENOFloat(String fieldName)
    {
        int nColIndex = getFieldIndex(fieldName);
        // A missing field gives a default-constructed ENOFloat.
        return (nColIndex == -1) ? new ENOFloat() : getENOFloat(nColIndex);
    }

    /**
     * 获取当前记录指定字段的值，该字段数据类型必须为整型
     * 
     * @@param nColIndex[in] 指定字段的索引
     * @@return 返回指定字段的值
     */
    public int getInt(int nColIndex)
    {
        int nPos = m_curRecordOffs[nColIndex][0];
        return ENOUtils.bytes2Integer(m_bts, nPos);
    }

    /**
     * 获取当前记录指定字段的值，该字段数据类型必须为整型
     * 
     * @@param fieldName[in] 指定字段的名称
     * @@return 返回指定字段的值,如果找不到指定字段则返回－1
     */
    public int getInt(String fieldName)
    {
        int nColIndex = getFieldIndex(fieldName);
        return (nColIndex == -1) ? -1 : getInt(nColIndex);
    }

    /**
     * 获取当前记录指定字段的值，该字段数据类型必须为长整型
     * 
     * @@param nColIndex[in] 指定字段的索引
     * @@return 返回指定字段的值
     */
    public long getLong(int nColIndex)
    {
        int nPos = m_curRecordOffs[nColIndex][0];
        return ENOUtils.bytes2Long(m_bts, nPos);
    }

    /**
     * 获取当前记录指定字段的值，该字段数据类型必须为长整型
     * 
     * @@param fieldName[in] 指定字段的名称
     * @@return 返回指定字段的值,如果找不到指定字段则返回－1
     */
    public long getLong(String fieldName)
    {
        int nColIndex = getFieldIndex(fieldName);
        return (nColIndex == -1) ? -1 : getLong(nColIndex);
    }

    /**
     * 获取当前记录指定字段的值，该字段数据类型必须为字符串
     * 
     * @@param nColIndex[in] 指定字段的索引
     * @@return 返回指定字段的值,如果长度为0则返回空字符串
     */
    public String getUniString(int nColIndex)
    {
        int nPos = m_curRecordOffs[nColIndex][0];
        int nLen = m_curRecordOffs[nColIndex][1];
        return (nLen == 0) ? "" : ENOUtils.bytes2Unistr(m_bts, nPos, nLen);
    }

    /**
     * 获取当前记录指定字段的值，该字段数据类型必须为字符串
     * 
     * @@param fieldName[in] 指定字段的名称
     * @@return 返回指定字段的值,如果找不到指定字段则返回空字符串
     */
    public String getUniString(String fieldName)
    {
        int nColIndex = getFieldIndex(fieldName);
        return (nColIndex == -1) ? "" : getUniString(nColIndex);
    }

    /**
     * 获取当前记录指定字段的值，该字段数据类型不限
     * 
     * @@param nColIndex[in] 指定字段的索引
     * @@return 返回指定字段的值
     */
    public String toString(int nColIndex)
    {
        String strRtn = "";
        int nColType = getFieldType(nColIndex);
        // Type codes 1, 3, 4 and 5 print as numbers; 9 and 101 are read as strings; 102 and 103 go
        // through ENOFloat.
        switch (nColType)
        {
        case 1:
            strRtn = "" + getByte(nColIndex);
            break;
        case 3:
            strRtn = "" + getShortInt(nColIndex);
            break;
        case 4:
            strRtn = "" + getInt(nColIndex);
            break;
        case 5:
            strRtn = "" + getLong(nColIndex);
            break;
        case 9:
            strRtn = getString(nColIndex);
            break;
        case 102:
            strRtn = getENOFloat(nColIndex).toString();
            break;
        case 103:
            strRtn = getENOFloat(nColIndex).toMoney();
            break;
        case 101:
            strRtn = getUniString(nColIndex);
            break;
        // Any other code, including 14, gives an empty string.
        default:
            break;
        }
        return strRtn;
    }

    /**
     * 获取当前记录指定字段的值，该字段数据类型不限
     * 
     * @@param fieldName[in] 指定字段的名称
     * @@return 返回指定字段的值
     */
    public String toString(String fieldName)
    {
        int nColIndex = getFieldIndex(fieldName);
        return (nColIndex == -1) ? "" : toString(nColIndex);
    }

    /**
     * 获取当前记录指定字段的值，该字段数据类型必须为字符串
     * 
     * @@param nColIndex[in] 指定字段的索引
     * @@return 返回指定字段的值,如果长度为0则返回空字符串
     */
    public String getString(int nColIndex)
    {
        int nPos = m_curRecordOffs[nColIndex][0];
        // The stored length counts one byte that is not converted: a length of 6 reads 5 bytes,
        // and a length of 0 gives -1 and an empty string.
        int nLen = m_curRecordOffs[nColIndex][1] - 1;
        return (nLen == -1) ? "" : ENOUtils.bytes2Ascstr(m_bts, nPos, nLen);
    }

    /**
     * 获取当前记录指定字段的值，该字段数据类型必须为字符串
     * 
     * @@param fieldName[in] 指定字段的名称
     * @@return 返回指定字段的值,如果找不到指定字段则返回空字符串
     */
    public String getString(String fieldName)
    {
        int nColIndex = getFieldIndex(fieldName);
        return (nColIndex == -1) ? "" : getString(nColIndex);
    }

    /**
     * 根据字段名称获取字段索引
     * 
     * @@param strFieldName[in] 字段名称
     * @@return 返回相应的字段索引，如果找不到该字段返回－1
     */
    public int getFieldIndex(String strFieldName)
    {
        // Linear search with an exact, case-sensitive match; if a name appears twice, the first
        // index wins.
        int nIndex = 0;
        int nSize = m_fields.size();
        for (; nIndex < nSize; nIndex++)
        {
            TCRSField tcfield = (TCRSField) m_fields.elementAt(nIndex);
            if (tcfield.fieldName.equals(strFieldName))
                return nIndex;
        }
        return -1;
    }

    public String getFieldDesc(int nColIndex)
    {
        // Vector.elementAt throws for an index outside 0..fields-1.
        TCRSField tcfield = (TCRSField) m_fields.elementAt(nColIndex);
        return (tcfield == null) ? "" : tcfield.fieldDesc;
    }

    public int getFieldLen(int nColIndex)
    {
        TCRSField tcfield = (TCRSField) m_fields.elementAt(nColIndex);
        return (tcfield == null) ? -1 : tcfield.dataLength;
    }

    public String getFieldName(int nColIndex)
    {
        TCRSField tcfield = (TCRSField) m_fields.elementAt(nColIndex);
        return (tcfield == null) ? "" : tcfield.fieldName;
    }

    /**
     * 获取当前记录指定字段的类型
     * 
     * @@param nColIndex[in] 指定字段的索引
     * @@return 该字段的类型
     */
    public int getFieldType(int nColIndex)
    {
        TCRSField tcfield = (TCRSField) m_fields.elementAt(nColIndex);
        return (tcfield == null) ? 0 : tcfield.fieldType;
    }

    public TCRSField getTCRSField(int nColIndex)
    {
        TCRSField tcfield = (TCRSField) m_fields.elementAt(nColIndex);
        return tcfield;
    }

    public void moveFirst()
    {
        m_curRecordPos = m_nDataPos;
    }

    /**
     * Steps nRowIndex records from the first row without checking the row count; setRecordOffs
     * then fills offsets for that position.
     */
    public void moveTo(int nRowIndex)
    {
        m_curRecordPos = m_nDataPos;
        for (int nIndex = 0; nIndex < nRowIndex; nIndex++)
            m_curRecordPos += nRecordSize;
        setRecordOffs();
    }

    /**
     * Walks the fields in order from the row start: a fixed field takes its dataLength bytes and a
     * variable field takes an 8-byte {relative offset, length} pair. The stored dataOffset is not
     * used here.
     */
    private void setRecordOffs()
    {
        int nIndex = 0;
        int nSize = m_fields.size();
        int nPos = m_curRecordPos;
        // Assumes at least one field; with zero fields m_curRecordOffs is never created by
        // createFieldMeta.
        m_curRecordOffs[0][0] = m_curRecordPos;
        while (nIndex < nSize)
        {
            TCRSField tcfield = (TCRSField) m_fields.elementAt(nIndex);
            // variable-length fields store an offset into the dynamic data and a length
            if (tcfield.fieldType == 9 || tcfield.fieldType == 101
                    || tcfield.fieldType == 14)
            {
                // a row the set does not have, such as row 0 of an empty set, reads as empty
                boolean noRow = m_curRecordPos >= nRecsSize - 4;
                // The stored offset is relative to the variable-data block: with nRecsSize 190, a
                // stored offset of 10 and a length of 6, the text occupies bytes 200 to 205.
                int offset = noRow ? nRecsSize : nRecsSize + ENOUtils.bytes2Integer(m_bts, nPos);
                int len = noRow ? 0 : ENOUtils.bytes2Integer(m_bts, nPos + 4);
                // offset > length - len keeps the end check free of overflow; any pair pointing
                // outside the block is read as empty.
                if (offset < nRecsSize || len < 0 || offset > m_bts.length - len)
                {
                    offset = nRecsSize;
                    len = 0;
                }
                m_curRecordOffs[nIndex][0] = offset;
                m_curRecordOffs[nIndex][1] = len;
                nPos += 8;
                nIndex++;
            }
            else
            {
                // A fixed field's position is the running cursor; its length is taken from the
                // descriptor when read.
                m_curRecordOffs[nIndex][0] = nPos;
                nPos += tcfield.dataLength;
                nIndex++;
            }
        }
    }

    // ---------------------------------------------------------------------
    // parses one record set starting at nOffset and returns the offset
    // right after it
    // if failed , function returns -1
    private int ImportData(byte[] pRecvData, int nOffset)
    {
        // Each stage runs only if enough bytes remain, so any truncated part leaves the result at
        // ENOREC_FORMAT_ERR.
        int result = ENOREC_FORMAT_ERR;
        int beginOffset = nOffset;
        int nLength = pRecvData.length - nOffset;

        if (nLength >= RECORDSET_INFO_LENGTH)
        { // <RcdSetInfo>
            m_ResInfo = ENOUtils.bytes2Ascstr(pRecvData, nOffset, RECORDSET_INFO_LENGTH);
            nOffset += RECORDSET_INFO_LENGTH;
            nLength -= RECORDSET_INFO_LENGTH;

            if (nLength >= 4)
            { // fields
                m_nFields = ENOUtils.bytes2Integer(pRecvData, nOffset);
                nOffset += 4;
                nLength -= 4;

                int nFDSize = m_nFields * TCRSField.sizeof;
                // The division check bounds the count before the product is trusted, so a huge
                // field count cannot overflow nFDSize into a small value.
                if (m_nFields >= 0 && m_nFields <= nLength / TCRSField.sizeof && nLength >= nFDSize)
                {
                    // Fieldinfos[]
                    if (m_nFields > 0)
                    {
                        createFieldMeta(pRecvData, nOffset, m_nFields);
                        nOffset += nFDSize;
                        nLength -= nFDSize;
                    }

                    // record size and field offsets
                    CalculateRecordSize(0);

                    // CalculateRecordSize(0) has just rewritten every field's dataOffset
                    // contiguously and set nRecordSize.
                    if (nLength >= 4)
                    {
                        m_nRecords = ENOUtils.bytes2Integer(pRecvData, nOffset);
                        nOffset += 4;
                        nLength -= 4;

                        // Relative to the copy made below, not to pRecvData: 16 info bytes, 4 for
                        // the field count, the descriptors, and 4 for the record count.
                        m_nDataPos = RECORDSET_INFO_LENGTH + 4 + nFDSize + 4;
                        m_curRecordPos = m_nDataPos; // move to first row
                        int nRecsLen = m_nRecords * nRecordSize;
                        // The same overflow guard as for fields; a record size of 0 skips the
                        // division and accepts any non-negative count.
                        if (m_nRecords >= 0 && nRecordSize >= 0
                                && (nRecordSize == 0 || m_nRecords <= nLength / nRecordSize)
                                && nRecsLen >= 0 && nLength >= nRecsLen)
                        {
                            if (nRecsLen > 0)
                            {
                                nOffset += nRecsLen;
                                nLength -= nRecsLen;
                            }

                            if (nLength >= 4)
                            {
                                int nDynDataSize = ENOUtils.bytes2Integer(pRecvData, nOffset);
                                nOffset += 4;
                                nLength -= 4;

                                // Example: 120 descriptor bytes and 3 records of 14 bytes give
                                // 16+4+120+4+42+4 = 190.
                                nRecsSize = RECORDSET_INFO_LENGTH + 4 + nFDSize + 4 + nRecsLen + 4;

                                if (nDynDataSize >= 0 && nLength >= nDynDataSize)
                                {
                                    if (nDynDataSize > 0)
                                    { // dynamic fields
                                        nOffset += nDynDataSize;
                                        nLength -= nDynDataSize;
                                    }

                                    // Only this set's bytes are kept, so each object in buildMRS
                                    // owns an independent array.
                                    m_bts = new byte[nOffset - beginOffset];
                                    System.arraycopy(pRecvData, beginOffset, m_bts, 0, nOffset - beginOffset);
                                    result = nOffset;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * 对字段中的偏移量及记录的大小进行重新的计算
     * 
     * @@param nOff[in] 从该字段开始重新计算字段偏移量，小于0或不小于字段数时只计算记录大小
     */
    private void CalculateRecordSize(int nOff)
    {
        // For nOff below 0 or at least m_nFields, only the record size is recomputed from the last
        // field; otherwise the fields from nOff on are packed end to end.
        if (nOff < 0)
        { // Calculate recordSize
            if (m_nFields > 0)
            {
                int dataOffset = ((TCRSField) m_fields.elementAt(m_nFields - 1)).dataOffset;
                nRecordSize = dataOffset + ((TCRSField) m_fields.elementAt(m_nFields - 1)).dataLength;
            }
            else
                nRecordSize = 0;
        }
        else if (nOff < m_nFields)
        {// Calculate field_offset
            if (nOff > 0)
            {
                int dataOffset = ((TCRSField) m_fields.elementAt(nOff - 1)).dataOffset;
                nRecordSize = dataOffset + ((TCRSField) m_fields.elementAt(nOff - 1)).dataLength;
            }
            else
                nRecordSize = 0;
            // Example with lengths 4, 8 and 2 and nOff 0: offsets become 0, 4 and 12, and
            // nRecordSize becomes 14.
            for (int i = nOff; i < m_nFields; i++)
            {
                ((TCRSField) m_fields.elementAt(i)).dataOffset = nRecordSize;
                nRecordSize += ((TCRSField) m_fields.elementAt(i)).dataLength;
            }
        }
        else
        { // Calculate recordSize
            if (m_nFields > 0)
            {
                int dataOffset = ((TCRSField) m_fields.elementAt(m_nFields - 1)).dataOffset;
                nRecordSize = dataOffset + ((TCRSField) m_fields.elementAt(m_nFields - 1)).dataLength;
            }
            else
                nRecordSize = 0;
        }
    }

    /**
     * Each descriptor is read as a 16-byte name, three 4-byte integers (type, length, offset) and
     * a 32-byte description.
     */
    private void createFieldMeta(byte[] data, int nPos, int nFields)
    {
        try
        {
            for (int i = 0; i < nFields; i++)
            {
                TCRSField tcfield = new TCRSField();

                tcfield.fieldName = ENOUtils.bytes2Ascstr(data, nPos, 16);
                nPos += 16;
                tcfield.fieldType = ENOUtils.bytes2Integer(data, nPos);
                nPos += 4;
                tcfield.dataLength = ENOUtils.bytes2Integer(data, nPos);
                nPos += 4;
                tcfield.dataOffset = ENOUtils.bytes2Integer(data, nPos);
                nPos += 4;
                tcfield.fieldDesc = ENOUtils.bytes2Unistr(data, nPos, 32);
                nPos += 32;
                m_fields.addElement(tcfield);
            }
            // Sized once per parse; setRecordOffs reuses it for every row.
            m_curRecordOffs = new int[nFields][2];
        }
        catch (Exception e)
        {
            // A read failure is only printed, so fields parsed before it stay in m_fields and
            // m_curRecordOffs may remain unset.
            e.printStackTrace();
        }
    }

    /**
     * 添加记录集
     * 
     * @@param tcrs[in] 要添加的记录集对象
     * @@param cover[in] 是否用新记录覆盖当前最后一条记录
     */
    public boolean addRecords(TCRS tcrs, boolean cover)
    {
        // Only the field count and types are compared; lengths and names are not checked.
        if (getFields() != tcrs.getFields()) 
            return false;
        else
        {
            for (int i = 0; i < getFields(); i++)
            {
                if (getFieldType(i) != tcrs.getFieldType(i))
                    return false;
            }
        }
        
        // Size of this set's variable-data block, which the appended block will follow.
        int oldDesSize = this.m_bts.length - this.nRecsSize;
        byte[] addData = tcrs.getData().clone();
        
        int newResSize = this.nRecordSize * tcrs.getRecords();
        // Size of the other set's variable-data block.
        int newDesSize = addData.length - tcrs.nRecsSize;
        
        for (int i = 0; i < getFields(); i++)
        {
            TCRSField field = this.getTCRSField(i);
            if (field.fieldType == 9 || field.fieldType == 101
                    || field.fieldType == 14)
            {
                // Rows of the other set are counted with its own cursor, which ends past its last
                // row; the rewritten offsets go only into the clone.
                int rowIndex = 0;
                tcrs.moveTo(0);
                while (!tcrs.IsEof())
                {
                    int pRec = this.nRecordSize * rowIndex + tcrs.m_nDataPos;
                    pRec += field.dataOffset;
                    // Shifts each stored relative offset by oldDesSize: with oldDesSize 50, a
                    // stored offset of 10 becomes 60, because the appended text will sit after the
                    // existing text.
                    int offset = oldDesSize + ENOUtils.bytes2Integer(addData, pRec);
                    ENOUtils.integer2Bytes(addData, pRec, offset);
                    tcrs.moveNext();
                    rowIndex++;
                }
            }
        }
        
        byte[] temp = new byte[this.m_bts.length + newResSize + newDesSize];
        int nPos;
        if (cover)
        {
            // With cover, the last existing record is overwritten by the first appended one:
            // records ending at 186 with size 14 start the copy at 172.
            nPos = this.nRecsSize - 4 - this.nRecordSize;
        }
        else
        {
            nPos = this.nRecsSize - 4;
        }
        System.arraycopy(getData(), 0, temp, 0, nPos);
        // Only records are taken from the other set; its header is not copied.
        System.arraycopy(addData, tcrs.m_nDataPos, temp, nPos, newResSize);
        
        nPos += newResSize;
        // Writes the combined variable-data size in front of the merged block, keeping the layout
        // ImportData reads.
        ENOUtils.integer2Bytes(temp, nPos, oldDesSize + newDesSize);
        nPos += 4;
        int newRecsSize = nPos;
        
        System.arraycopy(getData(), this.nRecsSize, temp, nPos, oldDesSize);
        
        nPos += oldDesSize;
        System.arraycopy(addData, tcrs.nRecsSize, temp, nPos, newDesSize);
        
        if (cover)
            this.m_nRecords += tcrs.getRecords() - 1;
        else
            this.m_nRecords += tcrs.getRecords();
        // Updates the record count stored just before the first record so that the bytes match
        // m_nRecords.
        ENOUtils.integer2Bytes(temp, this.m_nDataPos - 4, this.m_nRecords);
        
        // The new boundary lets setRecordOffs resolve the shifted offsets against the merged
        // block.
        this.nRecsSize = newRecsSize;
        this.m_bts = temp;
        this.moveFirst();
        return true;
    }
}
