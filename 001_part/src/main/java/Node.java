/**
 * Tree node whose first constructor builds a different shape by type: 0 gets a WordFrame, 3 gets a
 * RecordEntry piece, and any other value becomes the game screen node, with a Playlist and one
 * child of type 3. The second constructor makes a node bound to a GameScreen, with sixteen handler
 * slots, placed under the scene's first child.
 */
public final class Node
		extends Listener
{
	public RecordEntry piece;
	public Playlist gridState;
	public GameScreen board;
	public int score;
	public Node parent;
	public WordFrame wordFrame;

	public byte kind;

	public StateHolder[] handlers;
    public Frame upTile;
    public Frame rightTile;
    public Frame leftTile;
    public short cellCode;
	public Node[] children;

	public int rowIndex;
	public boolean dirty;
	public Node(int type)
	    { 
	        this.kind = (byte) type;
	        
	        if( type !=  0 )
	            {
	                if ( type != 3 )
	                    {
	                        this.children = null;
	                        this.cellCode = 255;
	                        this.gridState = new Playlist();
	                        // Registers the node as Board.context.gameScreen, so Board.context
	                        // must already exist.
	                        Board.context.gameScreen = this;
	                        Node[] nodes = new Node[1];
	                        int index = 0;

	                        while( index < 1 )
	                            {
	                                nodes[index] = new Node( 3 );
	                                ++index;
	                            }
	                        this.children = nodes;
	                        return;
	                    }

	                this.piece = new RecordEntry();
	                return;
	            }
	        this.wordFrame = new WordFrame();
	    }
	public Node( GameScreen fragment , int direction )
	    {
            this.kind = ( byte ) direction;
            this.handlers = new StateHolder[16];
            this.board = fragment;
            this.rowIndex = -1;
            this.score = -1;
            // GameSprite.getScene must already have a first child here, or this line fails.
            this.parent = GameSprite.getScene().children[0];
            // Activates the menu's word frame if it is not active already.
            WordFrame frame = Board.getMenu().wordFrame;
            if( !frame.active )
                {
                    frame.active = true;
                }
	    }

}
