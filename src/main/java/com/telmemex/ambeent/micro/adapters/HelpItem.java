package com.telmemex.ambeent.micro.adapters;

/**
 * One question of the help screen with its answer; number is one-based.
 */
public class HelpItem {

    private final int number;
    private final String question;
    private final String answer;

    public HelpItem(int number, String question, String answer) {
        this.number = number;
        this.question = question;
        this.answer = answer;
    }

    public int getNumber() {
        return number;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
