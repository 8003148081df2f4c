package unnamed;

/**
 * Stores each non-empty response body under fileName with the version as the key. acceptsError
 * reports true and errors are ignored.
 */
final class ResponseSaver implements PairListener {
 private final String fileName;
 private final int version;

 ResponseSaver(EventDispatcher saver, String fileName, int version) {
  super();
  
  this.fileName = fileName;
  this.version = version;
 }

 public boolean acceptsError(HttpMessage req, HttpMessage res, int err) {
  return true;
 }

 public void onError(HttpMessage req, HttpMessage res) {
 }

 public void onResponse(HttpMessage req, HttpMessage res) {
  res.getHeader("Content-Type");
  final byte[] body = res.bodyBytes;
  
  if (body != null) {
   if (body.length > 0) {
    EventDispatcher.writeFile(fileName, version + "", body, 0, body.length);
   }
   // The request body is cleared only when the response had a body.
   req.bodyBytes = null;
  }
 }

}
