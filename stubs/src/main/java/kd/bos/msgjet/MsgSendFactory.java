// Stand-in for the host platform: the push-message channel to a client page; each message sent is noted among the
// store's changes.
package kd.bos.msgjet;

public class MsgSendFactory {
    public interface Sender {
        void send(String identifyType, String message);
    }

    public static Sender getSender() {
        return (identifyType, message) -> host.Store.current().changes().add("msg " + identifyType + " " + message);
    }
}
