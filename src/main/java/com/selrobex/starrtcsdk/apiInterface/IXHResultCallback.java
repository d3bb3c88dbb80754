/*
 * Receives one asynchronous result: success with request-specific data, or failed with text.
 */
package com.selrobex.starrtcsdk.apiInterface;

public interface IXHResultCallback {
    void success(Object data);

    void failed(String errMsg);
}
