package garmeria.bpm;

/**
 * An end node in a process. Exiting it completes the parent activity.
 */
public class End extends BaseAction {
  /**
   * End node constructor.
   */
  public End() {
    setName("END");
    setAutoStart(true);
    setAutoComplete(true);
  }
  /**
   * Exit the End node and notify the parent activity that execution is complete.
   *
   * @param token
   * @throws Exception
   */
  @Override
  protected void exit(Token token) throws Exception {
    if (token.getAi().isAborted()) {
      return;
    }
    super.exit(token);
    // Completing the parent continues its own lifecycle, through its complete and exit, after this
    // node exits.
    getParentActivity().complete(token);
  }

}
