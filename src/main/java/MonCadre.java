import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JButton;

class MonCadre extends JButton
{ public  MonCadre(int x,int y,int contenu,ImageIcon image,int taille,boolean imageShowed) {
    this.x=x; this.y=y; // coordonnées du cadre
    // taille is static, so every new cell resets it for all cells; cells of one grid must share
    // one size.
    this.taille=taille; // taille du tableau
    setImageIcon(contenu,image,imageShowed);
  }
  public  int x,y,contenu; // x,y = coordonnées du cadre,contenu=numéro associé à l'image
  public  static int taille; // taille du tableau
  public  ImageIcon image;
  public  static Color defautColor;
  /**
   * The free cell holds the highest number, e.g. 16 when taille is 4.
   */
  public boolean estLibre()
  { return contenu==taille*taille;} // le cadre est libre si il correspond à la taille max du tableau 
  public void setImageIcon(int contenu,ImageIcon image,boolean imageShowed)
  { this.contenu=contenu; this.image=image; 
    if(imageShowed) // on attend l'affichage de l'image 
      { setIcon(image); setText(null); setBackground(null);}
    else if(!imageShowed) // on attend l'affichage du nombre
      { setIcon(null); setText(Integer.toString(contenu));
	setForeground(Color.blue); 
	// defautColor must be set before numbers are shown; misplaced numbers get a darker shade.
	setBackground(   
	  aLaBonnePlace()?defautColor:defautColor.darker()); 
          }
    setVisible(!estLibre()); // si le cadre est libre alors il ne doit pas etre visible
  }
  /**
   * x is the row: with taille 4, cell x=1, y=2 expects 7.
   */
  public boolean aLaBonnePlace() 
  { return this.contenu==x*taille+y+1;}
  /**
   * Diagonals give distance 2, so only side neighbours count.
   */
  public boolean estACote(MonCadre n)
  { return Math.abs(this.x-n.x)+Math.abs(this.y-n.y)==1;} //regarde la case à coté si elle est à 1 case près
  public static void echanger(MonCadre n,MonCadre p,boolean imageShowed) 
  {int tmp=n.contenu; ImageIcon tmpImage=n.image;
    n.setImageIcon(p.contenu,p.image,imageShowed);
    p.setImageIcon(tmp,tmpImage,imageShowed);
   } // permet de switcher l'image
}
