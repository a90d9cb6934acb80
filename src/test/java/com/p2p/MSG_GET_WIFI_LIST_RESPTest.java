/*
 * The result count comes from the first four reply bytes, low byte first: 0x85 and 0x01 give
 * 0x185, and the fifth byte is ignored.
 */
package com.p2p;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MSG_GET_WIFI_LIST_RESPTest {

    @Test
    public void countIsTheFirstFourBytesLittleEndian() {
        byte[] reply = {(byte) 0x85, 0x01, 0x00, 0x00, 0x7f};
        assertEquals(0x185, new MSG_GET_WIFI_LIST_RESP(reply).getnResultCount());
    }
}
