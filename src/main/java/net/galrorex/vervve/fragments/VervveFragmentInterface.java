package net.galrorex.vervve.fragments;

/**
 * Hooks every Vervve fragment implements. Both fragments here leave them empty.
 */
public interface VervveFragmentInterface
{
	void onEnter();
	void onLeave();
}
