package net.galrorex.vervve.logic;

/**
 * A day curve preset stored on the controller, known here by its name.
 */
public class Preset {

    private String name;

    public Preset(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
