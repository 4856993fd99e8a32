/*
 * Lets the user pick the .txt or .csv file that XR5 data is transferred into, and remembers the
 * last choice as a serialized File in datfil.xsf under Pace/System. The one-argument constructor
 * reads that entry and a format byte from userSettings.xsf. It then runs a looping dialog that
 * appends the required extension and asks before overwriting. The five-argument constructor takes
 * dialog texts from the caller and uses a second showDialog, which seeds datfil.xsf with the
 * Pace/Data folder when it is missing and returns the selection with no extension or overwrite
 * handling. Both constructors leave their result for getDataFile, null on cancel.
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
import javax.swing.filechooser.FileNameExtensionFilter;

public class SelectDataFile {
	private JFrame parent;
	/**
	 * Result of whichever dialog the constructor ran.
	 */
	private File dataFile;
	private File userSettingsFile =  new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"userSettings.xsf");
	/**
	 * Extension that the looping dialog forces onto the chosen name; the one-argument constructor
	 * replaces it.
	 */
	private String dFileExt = ".txt";
	/**
	 * Format byte read from userSettings.xsf; it stays 0, meaning .txt, when that file is missing
	 * or unreadable.
	 */
	private byte fileExtIndex = 0;

	public SelectDataFile(JFrame parent){
		this.parent = parent;

		File initXR5 = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"datfil.xsf");
		File file = null;

		// Any read failure leaves file null, and the chooser then opens in its default location.
		try(FileInputStream f = new FileInputStream(initXR5); ObjectInputStream in = new ObjectInputStream(f)){
			file = (File)in.readObject();
		}catch(Exception e){System.err.println(e);}

		try(FileInputStream f = new FileInputStream(userSettingsFile); ObjectInputStream reader = new ObjectInputStream(f)){
			fileExtIndex = reader.readByte();
		}catch(Exception e){System.err.println(e);}

		// Only 0 selects .txt; any other stored value selects .csv.
		if(fileExtIndex==0)
			dFileExt = ".txt";
		else
			dFileExt = ".csv";

		this.dataFile = showDialog("Transfer Data from XR5", "Begin Transfer", "Begin data transfer", 'B', file, dFileExt);
	}

	/**
	 * Shows the chooser until the user cancels, picks a file that does not exist yet, or confirms
	 * an overwrite; only files accepted that way are saved to datfil.xsf.
	 */
	private File showDialog(String dialogTitle, String approveButtonText, String approveButtonTooltip, char approveButtonMnemonic, File file, String extension){
		JFileChooser files = new JFileChooser();

		files.setDialogTitle(dialogTitle);
		files.setApproveButtonToolTipText(approveButtonTooltip);
		files.setApproveButtonMnemonic(approveButtonMnemonic);
		files.setFileSelectionMode(JFileChooser.FILES_ONLY);

		files.rescanCurrentDirectory();
		files.setSelectedFile(file);
		// A stored file rather than a folder makes the chooser open in its parent.
		files.setCurrentDirectory(file);

		// The accept-all filter is kept here, unlike in the other showDialog, so other file types
		// can still be listed.
		FileNameExtensionFilter saveFilter = new FileNameExtensionFilter("XR5 Data File ", "txt", "csv");
		files.addChoosableFileFilter(saveFilter);
		files.setFileFilter(saveFilter);

		while(true){
			// Passing the text here applies it as the approve button text, which the setters above
			// do not set.
			int result = files.showDialog(parent, approveButtonText);
			if(result==JFileChooser.APPROVE_OPTION&&files.getSelectedFile()!=null){
				File selectedFile = files.getSelectedFile();
				// The check is case-sensitive: with .csv, run1 becomes run1.csv but run1.CSV
				// becomes run1.CSV.csv.
				if(!selectedFile.getPath().endsWith(extension))
					selectedFile = new File(selectedFile.getPath()+extension);
				if(!selectedFile.exists()){
					saveLastDir(selectedFile);
					return selectedFile;
				} else {
					int response = JOptionPane.showConfirmDialog(parent,
							"Overwrite existing file?",
							"Information",
							JOptionPane.YES_NO_OPTION);
					// Answering No falls through, and the loop shows the chooser again instead of
					// returning.
					if(response==JOptionPane.YES_OPTION){
						saveLastDir(selectedFile);
						return selectedFile;
					}
				}
			} else 
				break;
		}
		return null;
	}

	/**
	 * Only the text arguments reach the dialog; the six-argument showDialog looks up the start
	 * location itself.
	 */
	public SelectDataFile(JFrame parent, String title, String approveButtonName, String approveButtonToolText, char approveButtonMnemonic){
		this.parent = parent;
		File initXR5 = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"datfil.xsf");
		File file = null;
		if(!initXR5.exists()){
			file = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"Data"+System.getProperty("file.separator"));
		} else {
			try(FileInputStream f = new FileInputStream(initXR5); ObjectInputStream in = new ObjectInputStream(f)){
				file = (File)in.readObject();
			}catch(Exception e){System.err.println(e);}
		}
		this.dataFile = showDialog(title, approveButtonName, approveButtonToolText, approveButtonMnemonic, ".csv", "XR5 Data File");
	}

	public File getDataFile(){
		return dataFile;
	}

	/**
	 * Overwrites datfil.xsf with the accepted file so the next dialog starts from it; failures are
	 * only printed.
	 */
	private void saveLastDir(File file){
		File initXR5 = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"datfil.xsf");
		try{
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(initXR5));
			out.writeObject(file);
			out.flush();
			out.close();
		}catch(Exception e){System.err.println(e);}
	}

	
	/**
	 * Non-looping variant that returns the chooser's selection as picked, with no extension
	 * appended and no overwrite prompt.
	 */
	private File showDialog(String dialogTitle, String approveButtonText, String approveButtonTooltip, char approveButtonMnemonic, String extension, String typeExtension){
		File file = null;
		JFileChooser files = new JFileChooser();
		try{
			File initXR5 = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"datfil.xsf");
			if(initXR5.exists()){
				try(FileInputStream f = new FileInputStream(initXR5); ObjectInputStream in = new ObjectInputStream(f)){
					file = (File)in.readObject();
				}
			} else {
				try {
					initXR5.createNewFile();
				}catch(IOException e){System.err.println(e+" 7");}
				try {
					// On first use the store is created empty and then filled with the Pace/Data
					// folder.
					File dataFolder = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"Data"+System.getProperty("file.separator"));
					ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(initXR5));
					out.writeObject(dataFolder);
					out.flush();
					out.close();
					file = dataFolder;
				}catch(Exception e){System.err.println(e);}
			}
		}catch(IOException e){
			System.err.println(e+" 8");
		}catch(ClassNotFoundException e){
			System.err.println(e);
		}
		//setup interface

		if(file!=null){
			// Reached only for a non-null entry; a failed read or a stored null skips the
			// pre-positioning.
			files.setCurrentDirectory(file);

			files.rescanCurrentDirectory();
			files.setSelectedFile(file);
		}
		// the chooser is set up even when datfil.xsf could not be read
		files.setDialogTitle(dialogTitle);
		files.setApproveButtonText(approveButtonText);
		files.setApproveButtonToolTipText(approveButtonTooltip);
		files.setApproveButtonMnemonic(approveButtonMnemonic);
		files.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// After this only the txt/csv filter is offered.
		files.removeChoosableFileFilter(files.getAcceptAllFileFilter());

		FileNameExtensionFilter setupFilter = new FileNameExtensionFilter("XR5 Data File", "txt", "csv");
		files.addChoosableFileFilter(setupFilter);
		files.setFileFilter(setupFilter);
		// A null text keeps the approve text set from the caller's argument above.
		int result = files.showDialog(parent, null);
		if(result==JFileChooser.APPROVE_OPTION&&files.getSelectedFile()!=null){
			try{
				File initXR5 = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"datfil.xsf");
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(initXR5));
				// Saved only when a file is approved, so cancelling leaves the previous entry in
				// place.
				out.writeObject(files.getSelectedFile());
				out.flush();
				out.close();
			}catch(Exception e){System.err.println(e);}
			if(result==JFileChooser.APPROVE_OPTION)
				return files.getSelectedFile();
			else
				return null;
		}
		return null;
	}
}
