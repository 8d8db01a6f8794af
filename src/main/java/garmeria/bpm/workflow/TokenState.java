/*
 * Lists token lifecycle states, each with an id spaced by ten and a display label; getById maps a
 * stored id back to its constant.
 */
package garmeria.bpm.workflow;

public enum TokenState {
	STATE_INITIALIZED(     0, "Initialized"), 
    STATE_ENTERED (      10, "Not Started"), 
    STATE_STARTED (      20, "Started"), 
    /**
     * Shares the label Started with STATE_STARTED, so only the id tells the two apart.
     */
    STATE_EXECUTED(      30, "Started"), 
    STATE_COMPLETED(     40, "Completed"), 
    STATE_EXITED (       50, "Exited"), 
    STATE_EXPIRED (      60, "Expired"), 
    STATE_ABORTED (      70, "Aborted");
    
    private int id;
    private String displayMessage;
    
    private TokenState(int id, String displayMessage) {
        this.id = id;
        this.displayMessage = displayMessage;
    }

	public int getId() {
		return id;
	}

	public String getDisplayMessage() {
		return displayMessage;
	}
    
    /**
     * Any id without a constant, such as 15, throws rather than returning null.
     */
    public static TokenState getById(int id) {
        for(TokenState e : values()) {
            if(e.getId() == id) return e;
        }
        throw new IllegalArgumentException("ID not found!");
}

}
