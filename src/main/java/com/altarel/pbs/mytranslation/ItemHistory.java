/*
 * Holds one history row: its id, source text, translated text and a star flag, which is either
 * STAR or UNSTAR.
 */
package com.altarel.pbs.mytranslation;

public class ItemHistory {
    @SuppressWarnings("unused")
    DBHelper dbHelper;
    private int id;
    private String from;
    private String to;
    public int star;
    /**
     * Stored in the table's star column; new rows are written with UNSTAR.
     */
    public static final int UNSTAR  = 2;
    public static final int STAR = 1;

    ItemHistory (int id, String from, String to, int star){
        this.id = id;
        this.star = star;
        this.from = from;
        this.to = to;
    }

    public void setStar(int star){
        this.star=star;
    }


    public int getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public int getStar() {
        return star;
    }

    }
