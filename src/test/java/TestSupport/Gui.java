package TestSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives the program's windows under Xvfb: finds shown windows, reads their text, clicks. */
public class Gui {

	/** Runs on the event thread without waiting, as a menu click would. */
	public static void later(Runnable action){
		SwingUtilities.invokeLater(action);
	}

	/** Runs on the event thread and waits for it. */
	public static void now(Runnable action){
		try{
			SwingUtilities.invokeAndWait(action);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	public static String title(Window window){
		if(window instanceof Dialog)
			return ((Dialog)window).getTitle();
		if(window instanceof Frame)
			return ((Frame)window).getTitle();
		return "";
	}

	/** The shown window whose title or text holds the fragment, waiting up to the time. */
	public static Window waitFor(String fragment, long milliseconds){
		long end = System.currentTimeMillis() + milliseconds;
		while(System.currentTimeMillis() < end){
			for(Window window : Window.getWindows())
				if(window.isShowing() && (title(window).contains(fragment) || text(window).contains(fragment)))
					return window;
			pause(50);
		}
		throw new AssertionError("No window showing \""+fragment+"\"");
	}

	public static Window waitFor(String fragment){
		return waitFor(fragment, 20000);
	}

	/** True when no shown window holds the fragment. */
	public static boolean absent(String fragment){
		for(Window window : Window.getWindows())
			if(window.isShowing() && (title(window).contains(fragment) || text(window).contains(fragment)))
				return false;
		return true;
	}

	/** All the text a window shows: labels, buttons, fields and option pane messages. */
	public static String text(Container container){
		StringBuilder text = new StringBuilder();
		for(Component c : all(container, Component.class, x -> true)){
			if(c instanceof JLabel && ((JLabel)c).getText() != null)
				text.append(((JLabel)c).getText()).append('\n');
			else if(c instanceof JTextComponent)
				text.append(((JTextComponent)c).getText()).append('\n');
			else if(c instanceof JOptionPane && ((JOptionPane)c).getMessage() instanceof String)
				text.append(((JOptionPane)c).getMessage()).append('\n');
		}
		return text.toString();
	}

	public static <T extends Component> List<T> all(Container container, Class<T> type, Predicate<T> test){
		List<T> found = new ArrayList<T>();
		if(type.isInstance(container) && test.test(type.cast(container)))
			found.add(type.cast(container));
		for(Component c : container.getComponents()){
			if(c instanceof Container)
				found.addAll(all((Container)c, type, test));
			else if(type.isInstance(c) && test.test(type.cast(c)))
				found.add(type.cast(c));
		}
		return found;
	}

	/** Clicks the button whose trimmed text is given, on the event thread, without waiting. */
	public static void click(Container container, String text){
		List<AbstractButton> buttons = all(container, AbstractButton.class, b -> text.equals(b.getText() == null ? null : b.getText().trim()));
		if(buttons.isEmpty())
			throw new AssertionError("No button \""+text+"\"");
		later(() -> buttons.get(0).doClick());
	}

	/** Waits for the window holding the fragment and clicks one of its buttons. */
	public static void answer(String fragment, String button){
		click(waitFor(fragment), button);
	}

	public static void pause(long milliseconds){
		try{
			Thread.sleep(milliseconds);
		}catch(InterruptedException e){}
	}
}
