/*
 * A plain data record for a trade: an id, a display name, a numeric type code, a type name and a
 * legacy marker. It can be passed between Android components as a Parcel. Its public no-argument
 * constructor and getter and setter pairs suit reflective mappers such as Firestore's.
 */
package com.velritix.ehs.other;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.Exclude;

public class InstructionTrade implements Parcelable {

    public static String TRADE_ID_NA_STRING = "NA";
    public static String TRADE_NAME_NA_STRING = "NA";
    public static String TRADE_TYPE_NA_STRING = "NA";
    public static String TRADE_TYPE_NAME_NA_STRING = "NA";

    /**
     * Codes for tradeType; -1 is the default when no type is set.
     */
    public static int TRADE_TYPE_NA = -1;
    public static int TRADE_TYPE_QUALITY = 0;
    public static int TRADE_TYPE_SAFETY = 1;
    public static int TRADE_TYPE_ENVIRONMENT = 2;

    /**
     * Default for legacyTrade on objects that were never given a value.
     */
    public static int TRADE_DEPRECATED = 999;

    private String tradeId = null;
    private String tradeName = null;
    private int tradeType = TRADE_TYPE_NA;
    private String tradeTypeName = null;

    private int legacyTrade = TRADE_DEPRECATED;

    public InstructionTrade(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side would
     * shift every later value.
     */
    private InstructionTrade(Parcel in) {
        tradeId = in.readString();
        tradeName = in.readString();
        tradeType = in.readInt();
        tradeTypeName = in.readString();
        legacyTrade = in.readInt();
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tradeId);
        dest.writeString(tradeName);
        dest.writeInt(tradeType);
        dest.writeString(tradeTypeName);
        dest.writeInt(legacyTrade);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<InstructionTrade> CREATOR = new Creator<InstructionTrade>() {
        @Override
        public InstructionTrade createFromParcel(Parcel in) {
            return new InstructionTrade(in);
        }

        @Override
        public InstructionTrade[] newArray(int size) {
            return new InstructionTrade[size];
        }
    };

    public String getTradeId() {
        return tradeId;
    }

    public void setTradeId(String tradeId) {
        this.tradeId = tradeId;
    }

    public String getTradeName() {
        return tradeName;
    }

    public void setTradeName(String tradeName) {
        this.tradeName = tradeName;
    }

    public int getTradeType() {
        return tradeType;
    }

    public void setTradeType(int tradeType) {
        this.tradeType = tradeType;
    }

    public String getTradeTypeName() {
        return tradeTypeName;
    }

    public void setTradeTypeName(String tradeTypeName) {
        this.tradeTypeName = tradeTypeName;
    }

    public int getLegacyTrade() {
        return legacyTrade;
    }

    public void setLegacyTrade(int legacyTrade) {
        this.legacyTrade = legacyTrade;
    }

    @Override
    @Exclude
    public String toString() {
        return tradeName;
    }
}
