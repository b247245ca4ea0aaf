/*
 * Holds auction settings, namely a bid window, a starting price and step, an integer type, four
 * yes/no options, a hold amount and its money type, read from one JSON object and carried between
 * components as a Parcel. The yes/no options arrive as integers and become true only for exactly
 * 1. In the Parcel form those options are single bytes and the boxed hold amount goes through
 * writeValue and readValue.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class AuctionEntity implements Parcelable {

    private static final String TAG = AuctionEntity.class.getSimpleName();

    public long bidStartDate;
    public long bidEndDate;
    public long initialPrice;
    public long priceStep;
    public int auctionType;
    public boolean directBuyPrice;
    public boolean highlight;
    public boolean privateAuction;
    public boolean approveRequired;
    /**
     * Boxed Double, written with writeValue so a null value can cross the Parcel; the constructor
     * and fromJson always set a number.
     */
    public Double holdAmount;
    public int holdMoneyType;

    public AuctionEntity() {
        bidStartDate = 0;
        bidEndDate = 0;
        initialPrice = 0;
        priceStep = 0;
        auctionType = 0;
        directBuyPrice = false;
        highlight = false;
        privateAuction = false;
        approveRequired = false;
        holdAmount = 0.0;
        holdMoneyType = 0;
    }

//---------- Parcelable -----------------------------------------------------------------------------------------------

    protected AuctionEntity(Parcel in) {
        bidStartDate = in.readLong();
        bidEndDate = in.readLong();
        initialPrice = in.readLong();
        priceStep = in.readLong();
        auctionType = in.readInt();
        // Any non-zero byte reads as true; writeToParcel only ever writes 1 or 0.
        directBuyPrice = in.readByte() != 0;
        highlight = in.readByte() != 0;
        privateAuction = in.readByte() != 0;
        approveRequired = in.readByte() != 0;
        // readValue returns Object, so the cast relies on writeToParcel having written this slot
        // with writeValue(holdAmount).
        holdAmount = (Double) in.readValue(Double.class.getClassLoader());
        holdMoneyType = in.readInt();
    }

    public static final Creator<AuctionEntity> CREATOR = new Creator<AuctionEntity>() {
        @Override
        public AuctionEntity createFromParcel(Parcel in) {
            return new AuctionEntity(in);
        }

        @Override
        public AuctionEntity[] newArray(int size) {
            return new AuctionEntity[size];
        }
    };

//---------- JSON -----------------------------------------------------------------------------------------------------

    public static AuctionEntity fromJson(JSONObject oJson) {
        // Returns null only for null input; missing keys give 0 or false. A flag counts only when
        // its value is exactly 1, so "IsPrivate": 2 leaves privateAuction false.
        AuctionEntity oEntity = null;
        if (oJson != null) {
            try {
                oEntity = new AuctionEntity();
                oEntity.bidStartDate = oJson.optLong("BidStartDate", 0);
                oEntity.bidEndDate = oJson.optLong("BidEndDate", 0);
                oEntity.initialPrice = oJson.optLong("InitialPrice", 0);
                oEntity.priceStep = oJson.optLong("PriceStep", 0);
                oEntity.auctionType = oJson.optInt("", 0);
                oEntity.directBuyPrice = oJson.optInt("DirectBuyPrice", 0) == 1;
                oEntity.highlight = oJson.optInt("IsHighlight", 0) == 1;
                oEntity.privateAuction = oJson.optInt("IsPrivate", 0) == 1;
                oEntity.approveRequired = oJson.optInt("ApproveRequired", 0) == 1;
                // optDouble gives a primitive double, boxed into holdAmount; a missing key gives
                // 0.0.
                oEntity.holdAmount = oJson.optDouble("HoldAmount", 0);
                oEntity.holdMoneyType = oJson.optInt("HoldMoneyType", 0);
            } catch (Exception e) {
                // Failures are only logged, and the entity built so far is still returned with its
                // remaining fields at their defaults.
                Logger.logMessage(TAG, "deserialize " + e.toString());
            }
        }
        return oEntity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; the four flags are written as bytes 1 or 0 and
        // holdAmount as a value.
        dest.writeLong(bidStartDate);
        dest.writeLong(bidEndDate);
        dest.writeLong(initialPrice);
        dest.writeLong(priceStep);
        dest.writeInt(auctionType);
        dest.writeByte((byte) (directBuyPrice ? 1 : 0));
        dest.writeByte((byte) (highlight ? 1 : 0));
        dest.writeByte((byte) (privateAuction ? 1 : 0));
        dest.writeByte((byte) (approveRequired ? 1 : 0));
        dest.writeValue(holdAmount);
        dest.writeInt(holdMoneyType);
    }
}
