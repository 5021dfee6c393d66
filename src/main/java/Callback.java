/**
 * Receives the body that HttpFetcher read, or its error marker.
 */
public interface Callback
{
    void onResponse(StringBuffer response);
}
