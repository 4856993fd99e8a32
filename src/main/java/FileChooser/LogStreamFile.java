/*
 * Asks the user, through a Swing file chooser, for a .csv file to write a log stream to, and
 * remembers the last selection between runs. The constructor runs the dialog at once and keeps the
 * result for getLogFile. That result is null when the user cancels or declines to reuse an
 * existing file. The starting location comes from a serialized File in lsfil.xsf under the user's
 * Pace/System folder; when that file is missing it is created and seeded with the Pace folder.
 * After the dialog closes, the chooser's selection is written back to lsfil.xsf whichever button
 * was pressed.
 */
package FileChooser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class LogStreamFile {
	private JFrame parent;
	/**
	 * Result of the dialog run in the constructor; null when nothing usable was chosen.
	 */
	private File logFile;

	public LogStreamFile(JFrame parent){
		this.parent = parent;
		this.logFile =  showDialog("Create Log Stream File", "Create", "Create", 'C', ".csv", "Log Stream Files (*.csv)");
	}


	public File getLogFile(){
		return logFile;
	}

	/**
	 * extension and typeExtension go only to the chooser filter; the suffix handling below works
	 * on .csv directly.
	 */
	private File showDialog(String dialogTitle, String approveButtonText, String approveButtonTooltip, char approveButtonMnemonic, String extension, String typeExtension){
		// Fallback start location; a failed read of lsfil.xsf leaves this value in place.
		File defaultDirectory = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace");
		
		JFileChooser files = new JFileChooser();
		try{
			File initXR5 = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"lsfil.xsf");
			if(initXR5.exists()){
				try(FileInputStream f = new FileInputStream(initXR5); ObjectInputStream in = new ObjectInputStream(f)){
					// Holds whatever was last selected, which may be a file rather than a folder;
					// the chooser then opens in that file's parent.
					defaultDirectory = (File)in.readObject();
				}
			} else {
				try{
					// The store is created empty first and then overwritten with the serialized
					// Pace folder, so later runs find a readable entry.
					initXR5.createNewFile();
				}catch(IOException e){System.err.println(e+" 5");}
				try{
					File paceFolder = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace");
					ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(initXR5));
					out.writeObject(paceFolder);
					out.flush();
					out.close();
					defaultDirectory = paceFolder;
				}catch(Exception e){System.err.println(e);}
			}
		}catch(IOException e){
			System.err.println(e+" 6");
		}catch(ClassNotFoundException e){
			System.err.println(e);
		}
		files.setCurrentDirectory(defaultDirectory);

		files.setDialogTitle(dialogTitle);
		files.setApproveButtonText(approveButtonText);
		files.setApproveButtonToolTipText(approveButtonTooltip);
		files.setApproveButtonMnemonic(approveButtonMnemonic);
		files.setFileSelectionMode(JFileChooser.FILES_ONLY);

		files.rescanCurrentDirectory();
		// Pre-selecting the stored entry puts its name into the chooser's file-name field.
		files.setSelectedFile(defaultDirectory);
		// With the accept-all filter removed, the extension filter is the only one offered.
		files.removeChoosableFileFilter(files.getAcceptAllFileFilter());

		ExtensionFilter setupFilter = new ExtensionFilter(extension, typeExtension);
		files.addChoosableFileFilter(setupFilter);
		files.setFileFilter(setupFilter);

		// A null button text keeps the Create text set above.
		int result = files.showDialog(parent, null);
		try{
			File initXR5 = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"lsfil.xsf");
			// The selection is saved before the result is checked, so cancelling also overwrites
			// the stored entry.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(initXR5));
			out.writeObject(files.getSelectedFile());
			out.flush();
			out.close();
		}catch(Exception e){System.err.println(e);}
		if(result==JFileChooser.APPROVE_OPTION){
			File selectedFile = files.getSelectedFile();
			// Compares the last four characters without regard to case, so log.CSV is kept as is
			// while log becomes log.csv in the else branch.
			if(selectedFile.getPath().substring(selectedFile.getPath().length()-4).equalsIgnoreCase(".csv")){
				if(!selectedFile.exists())
					return selectedFile;
				else {
					// For an existing file the user must confirm; answering No returns null rather
					// than reopening the chooser.
					int response = JOptionPane.showConfirmDialog(parent,
							"Write to existing file?",
							"Information",
							JOptionPane.YES_NO_OPTION);
					if(response==JOptionPane.YES_OPTION){
						return selectedFile;
					} else
						return null;
				}
			} else {
				selectedFile = new File(selectedFile.getPath()+".csv");
				if(!selectedFile.exists())
					return selectedFile;
				else {
					int response = JOptionPane.showConfirmDialog(parent,
							"Write to existing file?",
							"Information",
							JOptionPane.YES_NO_OPTION);
					if(response==JOptionPane.YES_OPTION){
						return selectedFile;
					} else
						return null;
				}
			}
		}
		return null;	
	}

}
