package garmeria.bpm;

import java.util.List;

/**
 * A decision node in a process.
 */
public class Decision extends BaseAction {
  /**
   * Decision node constructor.
   */
  public Decision() {
    setName("DECISION");
    setAutoStart(true);
    setAutoComplete(true);
  }
  /**
   * Exit the decision node by taking the first outgoing flow whose guard holds,
   * or else the flow without a guard.
   *
   * @param token
   * @throws Exception
   */
  @Override
  protected void exit(Token token) throws Exception {

    if (token.getAi().isAborted()) {
      return;
    }

    // The base exit logs, saves and runs onExit before the token is routed.
    super.exit(token);

    List<Flow> outgoingFlows = getParentActivity().getOutgoingFlows(this);
    Flow defaultFlow = null;
    for (Flow flow : outgoingFlows) {
      // Guarded flows are tested in list order and the first true guard wins. With several
      // unguarded flows, the last one becomes the default.
      if (flow.getGuard() == null || flow.getGuard().trim().length() == 0) {
        defaultFlow = flow;
      } else {
        if (flow.assertGuard(token)) {
          flow.take(token);
          flow.getTo().enter(token);
          // according to UML 2, a decision should take only one outgoing flow
          return;
        }
      }
    }

    // If no guard holds and no default exists, the token stays EXITED here and goes nowhere.
    if (defaultFlow != null) {
      defaultFlow.take(token);
      defaultFlow.getTo().enter(token);
    }

  }

}
