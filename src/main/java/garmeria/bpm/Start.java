package garmeria.bpm;

/**
 * A node is a start event that indicates where the process starts. When a token
 * reaches this node, it will take the outgoing flow pointed to by it.
 */
public class Start extends BaseAction
{
  /**
   * Constructs a start event.
   */
  public Start()
  {
    super();
    setName("START");
    setAutoStart(true);
    setAutoComplete(true);
  }

  /**
   * Exits this node, takes the first outgoing flow connected to it and enters
   * the target of that flow.
   */
  @Override
  protected void exit(Token token) throws Exception
  {
    if (token.getAi().isAborted())
    {
      return;
    }
    super.exit(token);

    // get(0) throws when there is no outgoing flow. Only the first flow is ever taken, and the
    // null check guards only a null entry.
    Flow outgoingFlow = getParentActivity().getOutgoingFlows(this).get(0);
    if (outgoingFlow != null)
    {
      outgoingFlow.take(token);
      outgoingFlow.getTo().enter(token);
    }
  }
}
