/*
 * Sends an HTTP GET through the JVM's default proxy selector and turns the response into a result
 * with a pluggable ResponseHandler. One ready handler reads the body as UTF-8 text and posts it to
 * an Android Handler; the other decodes a Bitmap. Handlers run before the connection manager shuts
 * down, so they read the body while the connection is still open.
 */
package com.obmedor.adtutu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

/**
 * T is the type the handler returns, and so the type performGet gives back.
 */
public class HTTPRequestHelper<T>
{
	private ResponseHandler<T> responseHandler;

	// 没有responseHandler时只发出请求，丢弃返回内容
	public HTTPRequestHelper(ResponseHandler<T> handler)
	{
		responseHandler = handler;
	}

	// 在调用者的线程上执行GET，失败时返回null；user、pass、headers未使用
	public T performGet(String url, String user, String pass, Map<String, String> headers)
	{
		// A fresh client per call, released in the finally block, so calls share no connections.
		DefaultHttpClient client = new DefaultHttpClient();
		// 按系统代理设置（http.proxyHost/http.proxyPort）路由请求
		client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			if (responseHandler == null)
				return null;
			return responseHandler.handleResponse(response);
		} catch (Exception e) {
			// Any exception, including one thrown by the handler, ends as null, so the caller
			// can't tell a failure from a handler that returned null.
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	// 把返回的文本放入Message的"RESPONSE"发给handler
	public static ResponseHandler<String> getResponseHandlerInstance(final Handler handler)
	{
		return new ResponseHandler<String>()
		{
			public String handleResponse(HttpResponse response) throws IOException
			{
				String result = inputStreamToString(response.getEntity().getContent());
				Message message = handler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("RESPONSE", result);
				message.setData(bundle);
				handler.sendMessage(message);
				return result;
			}
		};
	}

	public static ResponseHandler<Bitmap> getResponseHandlerInstanceEx()
	{
		return new ResponseHandler<Bitmap>()
		{
			public Bitmap handleResponse(HttpResponse response) throws IOException
			{
				return BitmapFactory.decodeStream(response.getEntity().getContent());
			}
		};
	}

	public static String inputStreamToString(InputStream stream) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		try
		{
			// Reads at most 4096 bytes a pass until read gives -1; a 10000-byte body takes passes
			// of 4096, 4096 and 1808.
			while ((count = stream.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		} finally
		{
			stream.close();
		}
		// Decoding once at the end keeps UTF-8 characters intact even when their bytes straddle
		// two buffer reads.
		return out.toString("UTF-8");
	}
}
