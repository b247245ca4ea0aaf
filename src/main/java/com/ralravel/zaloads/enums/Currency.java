package com.ralravel.zaloads.enums;

public enum Currency {
    VND(" VND"), NONE(""), DONG("₫"), D("đ"), DEFAULT("");

    private final String symbol;

    Currency(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
