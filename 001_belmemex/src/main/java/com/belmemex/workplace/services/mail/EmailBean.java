package com.belmemex.workplace.services.mail;

import java.util.List;

/**
 * Contents of a feedback report or e-mail as filled in by the send dialogs.
 */
public class EmailBean {

    private String title;

    private String description;

    /**
     * Sender address; null for an anonymous report.
     */
    private String sender;

    private ReportCategory category;

    /**
     * Paths of the attached files.
     */
    private List<String> attachedFiles;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public ReportCategory getCategory() {
        return category;
    }

    public void setCategory(ReportCategory category) {
        this.category = category;
    }

    public List<String> getAttachedFiles() {
        return attachedFiles;
    }

    public void setAttachedFiles(List<String> attachedFiles) {
        this.attachedFiles = attachedFiles;
    }
}
