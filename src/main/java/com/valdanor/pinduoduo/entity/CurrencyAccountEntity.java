/*
 * Mutable record holding an int play_money_pattern and five strings: an Alipay account and name,
 * and a bank card number, card name and bank number. Each string field is initialized to "", but
 * the only constructor overwrites all six fields, so a null argument stays null.
 */
package com.valdanor.pinduoduo.entity;

public class CurrencyAccountEntity {
    private int play_money_pattern = 0;
    private String ali_pay_account = "";
    private String ali_pay_name = "";
    private String bank_card_no = "";
    private String bank_card_name = "";
    private String bank_no = "";

    /**
     * The parameters put bank_card_name before bank_card_no, unlike the field declarations, so
     * callers must pass the card name first and then the number.
     */
    public CurrencyAccountEntity(int play_money_pattern, String ali_pay_account, String ali_pay_name,
            String bank_card_name, String bank_card_no, String bank_no) {
        this.play_money_pattern = play_money_pattern;
        this.ali_pay_account = ali_pay_account;
        this.ali_pay_name = ali_pay_name;
        this.bank_card_name = bank_card_name;
        this.bank_card_no = bank_card_no;
        this.bank_no = bank_no;
    }

    /**
     * The setters store whatever they are given, including null, and the getters return it
     * unchanged with no defaulting.
     */
    public void setPlay_money_pattern(int play_money_pattern) {
        this.play_money_pattern = play_money_pattern;
    }

    public int getPlay_money_pattern() {
        return play_money_pattern;
    }

    public void setAli_pay_account(String ali_pay_account) {
        this.ali_pay_account = ali_pay_account;
    }

    public String getAli_pay_account() {
        return ali_pay_account;
    }

    public void setAli_pay_name(String ali_pay_name) {
        this.ali_pay_name = ali_pay_name;
    }

    public String getAli_pay_name() {
        return ali_pay_name;
    }

    public void setBank_card_name(String bank_card_name) {
        this.bank_card_name = bank_card_name;
    }

    public String getBank_card_name() {
        return bank_card_name;
    }

    public void setBank_card_no(String bank_card_no) {
        this.bank_card_no = bank_card_no;
    }

    public String getBank_card_no() {
        return bank_card_no;
    }

    public void setBank_no(String bank_no) {
        this.bank_no = bank_no;
    }

    public String getBank_no() {
        return bank_no;
    }

    @Override
    public String toString() {
        return "CurrencyAccountEntity{" +
            "play_money_pattern=" + play_money_pattern +
            ", ali_pay_account='" + ali_pay_account + '\'' +
            ", ali_pay_name='" + ali_pay_name + '\'' +
            ", bank_card_name='" + bank_card_name + '\'' +
            ", bank_card_no='" + bank_card_no + '\'' +
            ", bank_no='" + bank_no + '\'' +
            '}';
    }
}
