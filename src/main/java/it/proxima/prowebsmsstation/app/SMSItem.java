/*
 * Holds one received SMS and what the app learns about it while processing it, all as strings with
 * plain getters and setters and no checks. SMSReceivedService reads the sender, message, utPosiz,
 * letturaRilevata and dateTime into its first request, then writes status, idSmsItemPB and
 * idSmsAnswer back as the exchange goes on; SMSReceivedAdapter shows five of the fields.
 */
package it.proxima.prowebsmsstation.app;

public class SMSItem {

    private String idSmsItem;
    /**
     * Filled from the idsmsitempb value of the server reply; sendAnswer and the registerAnswerToDb
     * request carry it on.
     */
    private String idSmsItemPB;
    private String senderNumber;
    private String senderMessage;
    /**
     * SMSReceivedService sets it to the server result, one of success, wronglettura or
     * letturafuorimedia.
     */
    private String status;
    private String letturaRilevata;
    /**
     * Local id returned by innerDb.addSmsAnswer, kept as a decimal string; registerAnswer turns it
     * back into a long with Long.parseLong, so it must stay numeric once set.
     */
    private String idSmsAnswer;
    private String utPosiz;
    private String dateTime;

    public SMSItem(String idSmsItem, String idSmsItemPB, String senderNumber, String senderMessage, String status,
                   String letturaRilevata, String idSmsAnswer, String utPosiz, String dateTime) {
        this.idSmsItem = idSmsItem;
        this.idSmsItemPB = idSmsItemPB;
        this.senderNumber = senderNumber;
        this.senderMessage = senderMessage;
        this.status = status;
        this.letturaRilevata = letturaRilevata;
        this.idSmsAnswer = idSmsAnswer;
        this.utPosiz = utPosiz;
        this.dateTime = dateTime;
    }

    public String getIdSmsItem() {
        return idSmsItem;
    }

    public void setIdSmsItem(String idSmsItem) {
        this.idSmsItem = idSmsItem;
    }

    public String getIdSmsItemPB() {
        return idSmsItemPB;
    }

    public void setIdSmsItemPB(String idSmsItemPB) {
        this.idSmsItemPB = idSmsItemPB;
    }

    public String getSenderNumber() {
        return senderNumber;
    }

    public void setSenderNumber(String senderNumber) {
        this.senderNumber = senderNumber;
    }

    public String getSenderMessage() {
        return senderMessage;
    }

    public void setSenderMessage(String senderMessage) {
        this.senderMessage = senderMessage;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLetturaRilevata() {
        return letturaRilevata;
    }

    public void setLetturaRilevata(String letturaRilevata) {
        this.letturaRilevata = letturaRilevata;
    }

    public String getIdSmsAnswer() {
        return idSmsAnswer;
    }

    public void setIdSmsAnswer(String idSmsAnswer) {
        this.idSmsAnswer = idSmsAnswer;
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
