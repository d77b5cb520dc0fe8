/**
 * Placement choices for the page number; main supports only BOTTOM_CENTERED.
 */
enum Position{
  BOTTOM_CENTERED,
}
