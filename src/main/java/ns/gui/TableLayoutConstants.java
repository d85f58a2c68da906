package ns.gui;

/**
 * Specifies the constants used by the {@link TableLayout} class.
 *
 */

public interface TableLayoutConstants
{
  /**
   * Horizontal and vertical alignments share values: LEFT equals TOP, RIGHT equals BOTTOM.
   */
  int	LEFT	  =  0;
  int	TOP	  =  0;
  int	CENTER	  =  1;
  int	FULL	  =  2;
  int	BOTTOM	  =  3;
  int	RIGHT	  =  3;

  double	FILL	  = -1.0;
  double	PREFERRED = -2.0;
  double	MINIMUM   = -3.0;

  /**
   * Valid alignments run from 0 to 3.
   */
  int	MIN_ALIGN = LEFT;
  int	MAX_ALIGN = BOTTOM;
}
