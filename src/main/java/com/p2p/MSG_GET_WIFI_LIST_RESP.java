/*
 * Copies the first four bytes of a response buffer and reads them on demand as a little-endian
 * result count; inputs shorter than four bytes throw.
 */
package com.p2p;

import com.utility.Convert;

public class MSG_GET_WIFI_LIST_RESP {
	
	byte[] byt_nResultCount = new byte[4];
	int	nResultCount;
	
	public int getnResultCount() {
		if(byt_nResultCount == null) {
			return 0;
		}
		return Convert.byteArrayToInt_Little(byt_nResultCount);
	}
	
	public final static int MY_LEN = 4;
	
	public MSG_GET_WIFI_LIST_RESP(byte[] src){
		System.arraycopy(src, 0, byt_nResultCount, 0, byt_nResultCount.length);
	}

}
