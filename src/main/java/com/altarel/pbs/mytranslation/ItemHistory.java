package com.altarel.pbs.mytranslation;

/**
 * One row of the history table; star holds STAR (1) or UNSTAR (2), the same numbers written to the
 * star column.
 */
public class ItemHistory {
    @SuppressWarnings("unused")
    DBHelper dbHelper;
    private int id;
    private String from;
    private String to;
    public int star;
    public static final int UNSTAR  = 2;
    public static final int STAR = 1;

    ItemHistory (int id, String fromLang, String toLang, int starLang){
        this.id = id;
        this.star = starLang;
        this.from = fromLang;
        this.to = toLang;
    }

    public void setStar(int tempstar){
        this.star=tempstar;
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
