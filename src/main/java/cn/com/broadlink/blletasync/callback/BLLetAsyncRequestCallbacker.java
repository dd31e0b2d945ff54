/*
 * Single-method callback that passes an asynchronous request's result back as a String.
 */
package cn.com.broadlink.blletasync.callback;

public interface BLLetAsyncRequestCallbacker {
    void onPostExecute(String result);
}
