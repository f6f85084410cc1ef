package com.britevel.sam.imoosho.db;

/**
 * Holds one row of the drafts table, plus a selection flag used only by the UI and never stored.
 */
public class Draft {
    private String draftId;
    private String content;
    private boolean selected=false;

    public Draft(){};
    public Draft(String draftId, String content) {
        this.draftId = draftId;
        this.content = content;
    }

    @Override
    public boolean equals(Object object) {
        // Compares only draftId by value. Content and the selection flag play no part, and a draft
        // not yet stored (null id) equals only itself.
        return this == object || object instanceof Draft && draftId != null && draftId.equals(((Draft) object).draftId);
    }

    public String getDraftId() {
        return draftId;
    }


    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }


    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "DraftsBean{" +
                "drafts_id='" + draftId + '\'' +
                ", content='" + content + '\'' +
                ", isSelected=" + selected +
                '}';
    }
}
