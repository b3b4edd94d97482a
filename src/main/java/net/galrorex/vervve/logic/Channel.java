package net.galrorex.vervve.logic;

/**
 * One light channel of the controller: its name and the colour its curves are drawn in.
 */
public class Channel {

    private String name;
    private int color;

    public Channel(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }
}
