import java.io.File;

import javax.swing.filechooser.FileFilter;

class MyFilter extends FileFilter
{ private String description; // texte affiche dans la liste des filtres
  public boolean accept(File f)
  { if(f.isDirectory()) return true; // les dossiers restent visibles pour naviguer
    String nom=f.getName().toLowerCase();
    return nom.endsWith(".gif")||nom.endsWith(".jpg")||nom.endsWith(".jpeg")||nom.endsWith(".png"); // images lues par ImageIcon
  }
  public void setDescription(String description)
  { this.description=description;}
  public String getDescription()
  { return description;}
}
