/*
 * Maps a payment transaction between a JSON object with capitalised keys and a plain object. The
 * fields cover who made it, its id, amount, channel, bank details, content, status, date and a
 * receipt flag. fromJsonArray applies fromJson to each element and keeps the non-null results in
 * order.
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class Transaction {

    private static final String logTag = "be";

    public long memberId;
    public long memberCreatedId;
    public String memberCreatedName;
    public String transactionId;
    public long amount;
    public String channel;
    public String bankName;
    public String bankCode;
    public String content;
    public String status;
    public long date;
    public boolean receipt;

    /**
     * Every string starts empty and every number at zero, matching the fallbacks fromJson uses for
     * missing keys.
     */
    public Transaction() {
        memberId = 0;
        memberCreatedId = 0;
        memberCreatedName = "";
        transactionId = "";
        amount = 0;
        channel = "";
        bankName = "";
        bankCode = "";
        content = "";
        status = "";
        date = 0;
        receipt = false;
    }

    public static Transaction fromJson(JSONObject json) {
        Transaction res = null;
        try {
            if (json != null) {
                res = new Transaction();

                res.memberId = json.optLong("MemberId", 0);
                res.memberCreatedId = json.optLong("MemberCreatedId", 0);
                res.memberCreatedName = json.optString("MemberCreatedName", "");
                res.transactionId = json.optString("TransactionId", "");
                // Amount and Date are read as longs; a missing or non-numeric value gives 0.
                res.amount = json.optLong("Amount", 0);
                res.channel = json.optString("Channel", "");
                res.bankName = json.optString("BankName", "");
                res.bankCode = json.optString("BankCode", "");
                res.content = json.optString("Content", "");
                res.status = json.optString("Status", "");
                res.date = json.optLong("Date", 0);
                res.receipt = json.optBoolean("Receipt", false);
            }
        } catch (Exception e) {
            // Only the exception's text is logged, and the object built so far is returned.
            Logger.error(logTag, e.toString());
        }
        return res;
    }

    public static ArrayList<Transaction> fromJsonArray(JSONArray jsonTransactions) {
        ArrayList<Transaction> transactions = null;
        try {
            // Null or empty input returns null, not an empty list, and elements that are not
            // objects are skipped.
            if (jsonTransactions != null && jsonTransactions.length() != 0) {
                transactions = new ArrayList<>();

                for (int i = 0; i < jsonTransactions.length(); i++) {
                    Transaction transaction = Transaction.fromJson(jsonTransactions.optJSONObject(i));

                    if (transaction != null) {
                        transactions.add(transaction);
                    }
                }
            }
        } catch (Exception e) {
            // An exception mid-loop is logged, and the transactions collected before it are still
            // returned.
            Logger.error(logTag, e.toString());
        }
        return transactions;
    }
}
