/*
 * Asks the user, from a parent dialog, for a .txt file to hold the scheduler log, and remembers
 * the last selection in a serialized File kept in ethfil.xsf under Pace/System. The constructor
 * runs the chooser at once and getLogFile returns the result. That result is null after a cancel
 * or after declining to overwrite. A missing store is created and seeded with the Pace folder
 * before the chooser opens. Whatever the chooser holds when it closes is saved back, even on
 * cancel.
 */
package FileChooser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class SelectEthernetLogFile {

	private JDialog parent;
	/**
	 * Chosen file, with .txt appended if needed, or null.
	 */
	private File logFile;

	public SelectEthernetLogFile(JDialog parent){
		this.parent = parent;
		this.logFile =  showDialog("Create Scheduler Log File", "Create", "Create", 'C', ".txt", "Scheduler Log Files (*.txt)");
	}

	public File getLogFile(){
		return logFile;
	}

	/**
	 * extension and typeExtension feed only the filter; the suffix logic below uses .txt directly.
	 */
	private File showDialog(String dialogTitle, String approveButtonText, String approveButtonTooltip, char approveButtonMnemonic, String extension, String typeExtension){
		// Start location kept when ethfil.xsf exists but cannot be read.
		File defaultDirectory = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace");
		
		JFileChooser files = new JFileChooser();
		try{
			File initXR5 = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"ethfil.xsf");
			if(initXR5.exists()){
				try(FileInputStream f = new FileInputStream(initXR5); ObjectInputStream in = new ObjectInputStream(f)){
					// The last stored selection; when it names a file, the chooser opens in that
					// file's parent folder.
					defaultDirectory = (File)in.readObject();
				}
			} else {
				try{
					initXR5.createNewFile();
				}catch(IOException e){System.err.println(e+" 9");}
				try{
					File paceFolder = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace");
					// The store is first created empty and then filled with the Pace folder.
					ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(initXR5));
					out.writeObject(paceFolder);
					out.flush();
					out.close();
					defaultDirectory = paceFolder;
				}catch(Exception e){System.err.println(e);}
			}
		}catch(IOException e){
			System.err.println(e+" 10");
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
		// Pre-selecting the stored entry fills the name field with it.
		files.setSelectedFile(defaultDirectory);
		// Only the extension filter stays selectable.
		files.removeChoosableFileFilter(files.getAcceptAllFileFilter());

		ExtensionFilter setupFilter = new ExtensionFilter(extension, typeExtension);
		files.addChoosableFileFilter(setupFilter);
		files.setFileFilter(setupFilter);

		// Passing the button text applies Create as the approve label.
		int result = files.showDialog(parent, approveButtonText);
		try{
			File initXR5 = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"ethfil.xsf");
			// Runs before the result is checked, so a cancel also replaces the stored entry.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(initXR5));
			out.writeObject(files.getSelectedFile());
			out.flush();
			out.close();
		}catch(Exception e){System.err.println(e);}
		if(result == JFileChooser.APPROVE_OPTION){
			File selectedFile = files.getSelectedFile();
			// Case-insensitive check of the last four characters: notes.TXT is kept, while notes
			// becomes notes.txt below.
			if(selectedFile.getPath().substring(selectedFile.getPath().length()-4).equalsIgnoreCase(".txt")){
				if(!selectedFile.exists())
					return selectedFile;
				else {
					// Existing file: No returns null and the chooser is not shown again.
					int response = JOptionPane.showConfirmDialog(parent,
							"Overwrite existing file?",
							"Information",
							JOptionPane.YES_NO_OPTION);
					if(response==JOptionPane.YES_OPTION){
						return selectedFile;
					} else
						return null;
				}
			} else {
				selectedFile = new File(selectedFile.getPath()+".txt");
				if(!selectedFile.exists())
					return selectedFile;
				else {
					int response = JOptionPane.showConfirmDialog(parent,
							"Overwrite existing file?",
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
