/*
 * A ksoap2 HttpTransportSE made with its url-and-timeout constructor, adding nothing else.
 */
package com.solvovex.sixxcx.Util;

import org.ksoap2.transport.HttpTransportSE;

/**
 * 带等待时间的 SOAP 传输：连接和读取都最多等待给定的毫秒数。
 */
public class HttpTransportSEWithWaitTime extends HttpTransportSE {

	public HttpTransportSEWithWaitTime(String url, int waitTime) {
		super(url, waitTime);
	}
}
