/*
 * Unit tests for reply parsing and the two text codecs: CSocketData splits tab-separated replies
 * into field names and values, and each CEncrypt round trip must return its input.
 */
package com.lorvinex.taclibrary.Classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CSocketDataTest {

  @Test
  public void parsesRowsAndErrorReplies() {
    CSocketData lData = new CSocketData("Tbl_Area");
    // The reply starts with two counts, both 2 here, then field names, then values. The trailing
    // tab yields an empty fourth value, giving two records of two fields.
    assertEquals("AreaId\tArea", lData.GetDataFromStreamStr("2\t2\tAreaId\tArea\t1\tx\t2\t"));
    assertEquals(2, lData.getRecordCount());
    assertArrayEquals(new String[] {"1", "x", "2", ""}, lData.getData());

    CSocketData lError = new CSocketData("");
    // A reply starting with -1 is parsed as an error with fields IsOK and ErrorDesc.
    lError.GetDataFromStreamStr("-1\tbad procedure");
    assertEquals("IsOK\tErrorDesc", lError.getFieldList());
    assertArrayEquals(new String[] {"-1", "bad procedure"}, lError.getData());
  }

  @Test
  public void longTextsSurviveCompression() throws Exception {
    String lText = "exec Homa.spGetTajhiz 12 -- " + "\u0647\u0645\u0627".repeat(200);
    assertEquals(lText, CEncrypt.decompress(CEncrypt.compress(lText)));
    // more than 160000 bytes once unzipped
    lText = lText.repeat(200);
    assertEquals(lText, CEncrypt.decompress(CEncrypt.compress(lText)));
  }

  @Test
  public void abdRc4TextComesBack() throws Exception {
    String lText = "exec Homa.spGetTajhiz 12,'','TAB-0001',1";
    assertEquals(lText, CEncrypt.ABDRC4Decode(CEncrypt.ABDRC4Encode(lText.getBytes("ISO-8859-1"), "key"), "key"));
  }
}
