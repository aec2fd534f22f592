package de.evbenia.forms.ui.config.view;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.colors.control.ColorController;
import de.evbenia.core.ui.colors.view.ColorDialog;
import de.evbenia.core.ui.figures.Label;
import de.evbenia.core.ui.figures.frames.MarginFrame;
import de.evbenia.core.ui.figures.popups.TextEditorPopup;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.ui.Graphics;
import de.evbenia.core.ui.text.EditListener;
import de.evbenia.core.ui.text.ITextCover;
import de.evbenia.core.ui.text.Text;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.config.facades.IFormattedFacade;
import de.evbenia.forms.ui.config.facades.LabelFacade;

/**
 * This is the design view's figure for a {@link LabelFacade}. It allows text cover enabling to edit the label's content. 
 */
public class LabelDesignerFigure extends AbstractDesignerFigure implements ITextCover, IEditableFigure, IAligningFigure {

	/** 
	 * Internally used label figure 
	 */
	private Label label;
	
	/**
	 * A label cell is able to make use of a text editor. 
	 */
	private TextEditorPopup editor;
	
	/**
	 * Creates a labels cell for a formularManager's facade.
	 * @param facade {@link LabelFacade}
	 */
	public LabelDesignerFigure(LabelFacade facade) {
		super(facade); 
		
		add(label=new Label());
		label.addFrame(new MarginFrame(1,3,2,2)); 
	}
	
	@Override
	public AbstractDesignerFigure getCopy(){
		LabelFacade copy = facade != null ? (LabelFacade) facade.getCopy() : new LabelFacade(null, null);
		LabelDesignerFigure figure = new LabelDesignerFigure(copy);
		
		if(facade==null){
			figure.prepareDefaultFigure(I18NMessages.getMessage(I18NKeys.defaultLabelText));
			figure.setSize(figure.getPreferredSize()); 
		}
		else{
			figure.refreshFromFacade((LabelFacade) facade); 
		}
		
		return figure; 
	}
	
	@Override
	public II18nMsg getDescription() {
		return I18NKeys.labelTooltip; 
	}

	/**
	 * Called from the copy method to prepare GUI correctly.
	 */
	public void prepareDefaultFigure(String txt) {
		label.setText(txt);
	}
	
	/**
	 * Returns the text value currently displayed in the label.
	 * @return A string representing the display value.
	 */
	public String getText(){
		return label.getText(); 
	}
	
	/**
	 * Returns the current styles set, allows a display of label font.
	 * @return The font's style bits.
	 */
	public int getStyle(){
		return label.getFont().getStyle(); 
	}
	
	@Override
	public RGB getColor() {
		return bgColor;
	}
	
	@Override
	public RGB getSecondColor() {
		return label.fgColor;
	}
	
	@Override
	public String[] getPropertyList() {
		return new String[] {"X", "Y", "W", "H", "Text", "Background color", "Text color", "Locked ratio"};
	}
	
	@Override
	public void setProperty(String ptype, String value) {
		super.setProperty(ptype, value); 
		if (ptype.equals("Text")) label.setText(value);
		if (ptype.equals("Background color")) bgColor = new RGB(value);
		if (ptype.equals("Text color")) label.fgColor = new RGB(value); 
	}
	
	@Override
	public String getPropertyString(String ptype) {
		if (ptype.equals("Text")) return label.getText();
		if (ptype.equals("Background color") && (bgColor != null)) return bgColor.getColorString();
		if (ptype.equals("Text color") && (label.fgColor != null)) return label.fgColor.getColorString();
		return super.getPropertyString(ptype);
	}
	
	@Override
	public void refresh(){
		refreshFromFacade((LabelFacade) facade); 
		
		super.refresh(); 
	}
	
	private void refreshFromFacade(LabelFacade facade){
		String txt = facade.text; 
		// A null or empty facade text shows the default label text, so the label never renders
		// empty.
		if(txt==null || txt.isEmpty())
			txt = I18NMessages.getMessage(I18NKeys.defaultLabelText);
		
		label.setText(txt);
		
		label.setStyle(facade.getStyle()); 
		label.setHeight(facade.height);

		label.fgColor = facade.textColor; 
		bgColor = facade.bgColor; 
		// The figure paints its own background only when the facade has a background color.
		opaque = bgColor!=null; 
	}
	
	/**
	 * Places the label inside the client area by the facade's alignment. Without a facade the
	 * label fills the whole client area.
	 */
	protected void layout(){
		// ... expand label in case cell is bigger than its preferred size...
		Rectangle bnds = getClientArea(); 
		
		if(facade!=null){
			Dimension size = label.getPreferredSize(); 
		
			LabelFacade labelFacade = (LabelFacade) facade; 
			
			int x = 0; 
			int y = 0; 
			
			// ... position the label according to the facade's alignment ...
			if(labelFacade.hAlignment==CENTER) x = (bnds.width-size.width)/2; 
			else if(labelFacade.hAlignment==RIGHT) x = bnds.width-size.width; 
				
			if(labelFacade.vAlignment==MIDDLE) y = (bnds.height-size.height)/2; 
			else if(labelFacade.vAlignment==BOTTOM) y = bnds.height-size.height; 
			
			// A label wider or taller than the cell gives a negative offset, which is clamped to 0
			// so the label starts at the client area's edge.
			bnds.x = Math.max(x,0); 
			bnds.y = Math.max(y,0); 
			bnds.setSize(size); 
		}
			
		label.setBounds(bnds);
	}
	
	public Dimension getPreferredSize(int wHint, int hHint) {
		// Width and height hints are ignored; the size is the label's preferred size plus this
		// figure's insets.
		return label.getPreferredSize().expand(getInsets());
	}
	
	@Override
	protected void paintBackground(Graphics g) {
		if(opaque && bgColor!=null)
			super.paintBackground(g); 
		else{
			// A transparent label is still drawn as a faint default-colored area at alpha 30, so
			// it stays visible in the designer.
			g.setBackground(LABEL_DEFAULT_BG_COLOR);
			g.setAlpha(30); 
			g.fillRectangle(bounds);
		}
	}
	
	// Following few methods contain stuff needed to implement ITextCover interface ...
	
	@Override
	public void enableEdit(MouseEvent me){
		// ...a label is a multi-line text ...
		if (editor == null) {
			// The editor is built once and reused, so the edit listener below is attached only
			// once.
			editor = new TextEditorPopup() {
				protected Text createText() {
					return new Text("", true) {
						@Override
						public synchronized boolean setEditMode(boolean on) {
							boolean ok = super.setEditMode(on);
							selHandler.selectAll(); 
							return ok;
						}
					};
				}
			};
			
			editor.addEditListener(new de.evbenia.core.ui.text.EditListener.Stub() {
				public boolean applyEditorValue() {
					setText(editor.getText());
					return true;
				}
			});
		}
		
		// Hands the editor a copy so it cannot change the label's bounds.
		Rectangle bnds = label.bounds.getCopy(); 
		
		editor.startEditing(this, label.getText(), bnds, me);
	}
	
	@Override
	public void setText(String txt){
		label.setText(txt);
		
		((LabelFacade) facade).setText(txt); 
		
		// ... update the size, maybe we expanded / got smaller ...
		Dimension size = getPreferredSize(); 
		// Resizes only when the current size cannot hold the preferred size, and then registers
		// the move.
		if(!bounds.getSize().contains(size)){
			setSize(size);
			registerMove(true, true); 
		}
		
		facade.fireModified(); 
	}
	
	@Override
	public void setColor(RGB r) {
		((LabelFacade) facade).setColor(r, false, true); 
	}
	
	@Override
	public void setSecondColor(RGB r) {
		((LabelFacade) facade).setColor(r, true, true); 
	}
	
	@Override
	public void handleColorChange(boolean top){
		
		Notifier.addListener(new Listener(this, ColorController.CLOSED, Listener.ONETIME) {
			public void handleEvent(Notifier.Notification event) {
				((LabelFacade) facade).setColor(ColorDialog.getCurrentColor(), top, true); 
			}
		}); 
		ColorDialog.open(top ? label.fgColor : bgColor); 
	}
	
	@Override
	public void handleDoubleClickedOnHandle(int side){
		// ...adapt label size corresponding to alignment settings in label facade ...
		
		// ... before we actually do anything, we need to apply vertical alignment to figure's height and move it, ...
		// ... because that is actually what shall (implicitly) be set ... 
		LabelFacade labelFacade = (LabelFacade) facade;  
		
		int hAlign = labelFacade.getHAlignment(); 
		int vAlign = labelFacade.getVAlignment();
		
		Rectangle rect = bounds.getCopy(); 
		
		Dimension size = getPreferredSize(); 
		
		// Double-clicking a side handle shrinks that side onto the preferred size. A centered or
		// middle alignment is replaced by the side's own alignment so the text stays at the kept
		// edge.
		boolean center = hAlign==CENTER, middle = vAlign==MIDDLE;

		// up/down handles are working independently from horizontal alignment ...
		if((side&8)>0){
			if(middle) vAlign = TOP;  
			adaptNorth(rect, size, middle); 
		}
		else if((side&0x20)>0){
			if(middle) vAlign = BOTTOM; 
			adaptSouth(rect, size, middle); 
		}
		
		if((side&1)>0){
			if(center) hAlign = LEFT; 
			adaptWest(rect, size, center);
		}
		else if((side&4)>0){
			if(center) hAlign = RIGHT; 
			adaptEast(rect, size, center); 
		}
		
		move(rect); 
		registerMove(false, true); 
		setAlignment(hAlign|vAlign, true);
	}
	
	/*
	 * In the following call the label's client area bounds are adopted relative to its alignment, ...
	 * ... for each side (north, west, south, east) we have a separate private methods ... 
	 */
	
	private static void adaptNorth(Rectangle bounds, Dimension size, boolean middle){
		// Middle alignment moves the top edge by half the slack. Example: height 100 and preferred
		// height 40 give y + 30 and height 70. Otherwise the bottom edge stays fixed: y + 60 and
		// height 40.
		if(middle){
			int diff = (bounds.height-size.height)/2; 
			
			bounds.y += diff; 
			bounds.height -= diff; 
		}
		else{
			bounds.y += bounds.height-size.height; 
			bounds.height = size.height; 
		}
	}
	
	private static void adaptWest(Rectangle bounds, Dimension size, boolean center){
		if(center){
			int diff = (bounds.width-size.width)/2; 
			
			bounds.x += diff; 
			bounds.width -= diff; 
		}
		else{
			bounds.x += bounds.width-size.width; 
			bounds.width = size.width; 
		}
	}
	
	private void adaptSouth(Rectangle bounds, Dimension size, boolean middle){
		// Keeps the top edge. Example: height 100 and preferred height 40 give height 70 when
		// middle-aligned and 40 otherwise.
		if(middle) bounds.height -= (bounds.height-size.height)/2;
		else bounds.height = size.height; 
	}
	
	private void adaptEast(Rectangle bounds, Dimension size, boolean center){
		if(center) bounds.width -= (bounds.width-size.width)/2; 
		else bounds.width = size.width; 
	}
	
	@Override
	public void addEditListener(EditListener listener){
		if(editor!=null)
			editor.addEditListener(listener); 
	}
	
	@Override
	public void removeEditListener(EditListener listener){
		if(editor!=null)
			editor.removeEditListener(listener);
	}

	
	@Override
	public int getAlignment() {
		return ((IFormattedFacade) facade).getHAlignment() | ((IFormattedFacade) facade).getVAlignment(); 
	}

	@Override
	public void setAlignment(int alignment, boolean follower) {
		// The low three bits hold the horizontal alignment and bits 3 to 5 the vertical one.
		// Example: 0x12 splits into 2 and 16.
		int hAlign = alignment&7;
		int vAlign = alignment&0x38;
		
		((IFormattedFacade) facade).setAlignment(hAlign, vAlign, true, follower); 
	}
}
