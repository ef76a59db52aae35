/* Stand-in for the host platform's open-API result: status, message and data. */
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {
    private boolean status;
    private String message;
    private T data;

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
