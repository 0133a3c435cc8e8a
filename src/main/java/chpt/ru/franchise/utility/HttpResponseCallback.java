/*
 * Lets a caller receive a response string together with the request url and a command code.
 */
package chpt.ru.franchise.utility;

public interface HttpResponseCallback {

    public void onCompleteHttpResponse(String aResponse, String aRequestUrl, int aCommandCode);

}
