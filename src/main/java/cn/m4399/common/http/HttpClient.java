package cn.m4399.common.http;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The SDK's asynchronous HTTP client.
 */
public class HttpClient extends AsyncHttpClient {
}
