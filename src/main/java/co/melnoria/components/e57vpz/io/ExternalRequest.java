/*
 * Holds an action name and an arbitrary payload object for one request. isCompressRequest checks
 * the action against the COMPRESS constant, and toString prints only the fields that are non-null.
 */
package co.melnoria.components.e57vpz.io;

/** POJO to represent an external request, made of an action and its payload. */
public class ExternalRequest {

  // available actions
  public static final String COMPRESS = "COMPRESS";

  protected String action;
  protected Object request;

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public Object getRequest() {
    return request;
  }

  public void setRequest(Object request) {
    this.request = request;
  }

  /**
   * Calling equals on the constant returns false without throwing when action is null.
   */
  public boolean isCompressRequest() {
    return COMPRESS.equals(action);
  }

  @Override
  public String toString() {
    StringBuilder str = new StringBuilder("ExternalRequest [");
    if (action != null) {
      str.append("action=").append(action).append(", ");
    }
    if (request != null) {
      str.append("request=").append(request);
    }
    str.append("]");
    return str.toString();
  }
}
