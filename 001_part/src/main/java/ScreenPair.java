/**
 * Plain holder pairing a Frame2 with a Reference, with no behavior.
 */
public final class ScreenPair
{
	public Frame2 first;
	public Reference second;
}
