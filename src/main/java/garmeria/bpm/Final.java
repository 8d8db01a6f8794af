package garmeria.bpm;

/**
* Final - BPMN 2.0 Action Type.
* The Final action is a convenience Action type that marks the
* end of the Process. This action automatically starts and completes the token.
*/
public class Final extends BaseAction {

    /**
     * Same auto start and auto complete flags as Fork and Merge; Join clears both.
     */
    public Final() {
        setName("FLOW FINAL");
        setAutoStart(true);
        setAutoComplete(true);
    }
}
