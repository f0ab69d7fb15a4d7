package obdavik.smart.tech.baby.puzzles.services;

/**
 * The images of RoomArrangement's ribbon: its background and the buttons that turn it.
 */
public class RoomRibonData {

	public Integer m_bg;
	public Integer m_buttonUp;
	public Integer m_buttonDown;

	public RoomRibonData(Integer bg, Integer buttonUp, Integer buttonDown) {
		m_bg = bg;
		m_buttonUp = buttonUp;
		m_buttonDown = buttonDown;
	}
}
