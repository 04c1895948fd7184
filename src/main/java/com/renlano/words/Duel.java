/*
 * Holds one duel's id, both nicks, the bet and the timeout, and carries them across a Bundle:
 * writeToParcel writes the five fields, and CREATOR hands the Parcel to the private constructor,
 * which reads them back in the same order.
 */
package com.renlano.words;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An open or running duel as the duel server sends it; passed to the duel screen in a Bundle.
 */
public class Duel implements Parcelable {
    private int id;
    private String nick;
    private String opponentNick;
    private int bet;
    private int timeout;

    public Duel() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so any change to the order in one method must be made in the other too.
     */
    private Duel(Parcel in) {
        id = in.readInt();
        nick = in.readString();
        opponentNick = in.readString();
        bet = in.readInt();
        timeout = in.readInt();
    }

    public int getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getOpponentNick() {
        return opponentNick;
    }

    public int getBet() {
        return bet;
    }

    public int getTimeout() {
        return timeout;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(nick);
        out.writeString(opponentNick);
        out.writeInt(bet);
        out.writeInt(timeout);
    }

    public static final Parcelable.Creator<Duel> CREATOR = new Parcelable.Creator<Duel>() {
        @Override
        public Duel createFromParcel(Parcel in) {
            return new Duel(in);
        }

        @Override
        public Duel[] newArray(int size) {
            return new Duel[size];
        }
    };
}
