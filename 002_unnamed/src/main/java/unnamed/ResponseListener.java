/*
 * A callback that receives either a request's response stream or the exception the request failed
 * with.
 */
package unnamed;

import java.io.InputStream;

public interface ResponseListener {

    void onResponse(NetRequest request, InputStream response);

    void onError(NetRequest request, Exception e);

}
