package com.pelrofen.e.message;

/**
 * Type 2: a text one user sends to another about a card, e.g. that the sender's card changed.
 * The time is in epoch seconds; the card names the card the text is about, or is null.
 */
public class CardSendMessage extends TianshuMessage
{
    long time;
    String text;
    String card;

    public CardSendMessage(int length, long time, String source, String text, String card)
    {
        super(2, length, source);
        this.time = time;
        this.text = text;
        this.card = card;
    }

    @Override
    String body()
    {
        return "Time=" + time + "\r\nText=" + text + "\r\n" + (card == null ? "" : "Card=" + card + "\r\n");
    }
}
