/*
 * A Volley request whose result is the raw response body: parseNetworkResponse runs on a Volley
 * worker thread, and deliverResponse then hands the bytes to the listener.
 */
package com.obmefen.Walnut2.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * 下载文件：响应的内容原样以字节数组交给listener
 */
public class FileDownloadRequest extends Request<byte[]> {

	private final Response.Listener<byte[]> listener;

	public FileDownloadRequest(int method, String url, Response.Listener<byte[]> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		// Passing the parsed cache headers lets Volley cache the bytes as the server's headers
		// allow, like any other response.
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(byte[] response) {
		listener.onResponse(response);
	}
}
