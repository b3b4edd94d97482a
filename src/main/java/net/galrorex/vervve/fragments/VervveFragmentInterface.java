package net.galrorex.vervve.fragments;

/**
 * Hooks every Vervve fragment implements. MainActivity calls onLeave on the screen it swaps out
 * and onEnter on the one it swaps in; only Day and Live act on onLeave.
 */
public interface VervveFragmentInterface
{
	void onEnter();
	void onLeave();
}
