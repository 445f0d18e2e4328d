/*
 * Holds one outgoing reply as it is passed to and read from InnerDB. It links a local row to a
 * server id and to the SMSItem it answers.
 */
package it.proxima.prowebsmsstation.app;

public class SMSAnswer {
    private String idSmsAnswer;
    /**
     * Server-side id. LazySmsWorker copies it from the item's getIdSmsAnswerPB, and
     * SMSDeliveredReceiver sends it back as idsmsanswerpb.
     */
    private String idSmsAnswerPB;
    private String sentToNumber;
    private String sentBody;
    /**
     * Free text. LazySmsWorker sets an in-progress text, and SMSDeliveredReceiver replaces it with
     * a delivered or not-delivered text.
     */
    private String status;
    private String idSmsItem;
    private String utPosiz;
    private String dateTime;

    /**
     * The argument order matches the field order; LazySmsWorker passes null for the local id
     * because the row does not exist yet.
     */
    public SMSAnswer(String idSmsAnswer, String idSmsAnswerPB, String sentToNumber, String sentBody, String status, String idSmsItem, String utPosiz, String dateTime) {
        this.idSmsAnswer = idSmsAnswer;
        this.idSmsAnswerPB = idSmsAnswerPB;
        this.sentToNumber = sentToNumber;
        this.sentBody = sentBody;
        this.status = status;
        this.idSmsItem = idSmsItem;
        this.utPosiz = utPosiz;
        this.dateTime = dateTime;
    }

    public String getIdSmsAnswer() {
        return idSmsAnswer;
    }

    public void setIdSmsAnswer(String idSmsAnswer) {
        this.idSmsAnswer = idSmsAnswer;
    }

    public String getIdSmsAnswerPB() {
        return idSmsAnswerPB;
    }

    public void setIdSmsAnswerPB(String idSmsAnswerPB) {
        this.idSmsAnswerPB = idSmsAnswerPB;
    }

    public String getSentToNumber() {
        return sentToNumber;
    }

    public void setSentToNumber(String sentToNumber) {
        this.sentToNumber = sentToNumber;
    }

    public String getSentBody() {
        return sentBody;
    }

    public void setSentBody(String sentBody) {
        this.sentBody = sentBody;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIdSmsItem() {
        return idSmsItem;
    }

    public void setIdSmsItem(String idSmsItem) {
        this.idSmsItem = idSmsItem;
    }

    public String getUtPosiz() {
        return utPosiz;
    }

    public void setUtPosiz(String utPosiz) {
        this.utPosiz = utPosiz;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
