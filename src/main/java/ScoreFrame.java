import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

class ScoreFrame extends JFrame implements ActionListener
{ public ScoreFrame(String texte1,String texte2,String texte3)
  { super("Information");
    // Closing this window frees only this frame; the rest of the program keeps running.
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    JButton bp=new JButton("OK");
    JLabel l1=new JLabel(texte1),l2=new JLabel(texte2),l3=new JLabel(texte3);
    // BoxLayout lines components up by their alignmentX, so the labels and the button share the
    // same centre value.
    l1.setAlignmentX(Component.CENTER_ALIGNMENT); // centré l1
    l2.setAlignmentX(Component.CENTER_ALIGNMENT); // centré l2 
    l3.setAlignmentX(Component.CENTER_ALIGNMENT); // centré l3
    bp.setAlignmentX(Component.CENTER_ALIGNMENT); // centré le bouton
    bp.addActionListener(this);
    Container content=getContentPane();
    content.setLayout(new BoxLayout(content,BoxLayout.Y_AXIS));
    content.add(Box.createVerticalStrut(8)); // espace de 8 pixels entre le bord et l1
    content.add(l1); // affiche le label l1
    content.add(Box.createVerticalStrut(5));// espace de 5 pixels entre l1 et l2
    content.add(l2);// affiche le label l2
    content.add(Box.createVerticalStrut(5));// espace de 5 pixels entre l2 et l3
    content.add(l3);// affiche le label l3
    content.add(Box.createVerticalStrut(11));// espace de 11 pixels entre l3 et bp
    content.add(bp); // affiche le bouton bp
    // The constructor neither sizes nor shows the frame; the caller does both.
    content.add(Box.createVerticalStrut(5));
  }
  public void actionPerformed(ActionEvent e)
  { setVisible(false);
    dispose();
   }
}
