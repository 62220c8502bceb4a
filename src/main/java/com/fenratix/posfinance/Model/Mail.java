/*
 * Holds one mail message, set once through the constructor. Title, content and time have getters;
 * id and isRead have none.
 */
package com.fenratix.posfinance.Model;

public class Mail {
    int id;
    String title;
    String content;
    String time;
    boolean isRead;

    public Mail(int id, String title, String content, String time, boolean isRead) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.time = time;
        this.isRead = isRead;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }
}
