import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Random;

/**
 * Estimation du nombre n dans une loi binomiale negative
 * controles : n et p de la loi, nombre de simulation, nombre de classes, seuil pour le calcul d'intervalle, arrondi
 */
public class estimation_n extends Applet {
	static final long serialVersionUID=220215L;

	TextField tng, tpg, tns, tmin, tmax, tclasses, tseuil;
	TextArea tres;
	int ng=0, ns, res, min, max, classes, mediane, arrondi, cmin, cmax;
	double pg, moyenne ,ecartype, seuil, darrondi;
	Label lg, lpg, lns, lres;
	Button BoutonSimul, ok;
	Random r;
	int [] tabres;
	dessin d;
	boolean bsimul;
	
	/**
	 * Returns 1 when the parameter is missing or unparsable, and clamps the result to [0,1].
	 */
	private double gparmd(String s) {
		String p=getParameter(s); double res=1;
		if (p!=null) {
			try {res=new Double(p).doubleValue();} catch (NumberFormatException e) {res=1;}
		}
		if (res<0) res=0; else if (res>1) res=1;
		return res;
	}
	/**
	 * The lower bound of 1 applies only when the parameter is present.
	 */
	private int gparmi(String s) {
		int res=1; 
		String p=getParameter(s);
		if (p!=null) {
			try {res=Integer.parseInt(p);} catch (NumberFormatException e) {res=1;}
			if (res<1) res=1;
		}
		return res;
	}

	public void init() {
		Font f=new Font("Arial",Font.PLAIN,8);
		setBackground(Color.lightGray);
		setLayout(new BorderLayout());
		bsimul=true;
		// main sets the fields before init, which makes ng non-zero so applet parameters are not
		// read.
		if (ng==0) {// ne lit les parametres que si ce n'a pas ete mis a la main pour l'application independante
		ng=gparmi("ng"); pg=gparmd("pg"); if (pg<=0) pg=1; ns=gparmi("ns"); if (ns<2) ns=2;
		seuil=gparmd("seuil"); // doit etre borne entre 0 et 1
		classes=gparmi("classes");
		arrondi=gparmi("arrondi");
	}
		// With arrondi=2, sarrondi cuts 3.14159 down to 3.14. floor rounds toward lower values, so
		// -1.234 becomes -1.24.
		darrondi=Math.pow(10,arrondi);
		add(new controles(),BorderLayout.NORTH);
		add(d=new dessin(),BorderLayout.CENTER);
	}
	
	public String getAppletInfo() {
		return "estimation_n par A. Dupont";
	}

	protected class dessin extends Canvas {
		static final long serialVersionUID=220215L;
		
		Image img;
		Graphics g;
		int w,h,histo[];
	
	public dessin() {
		
	}
	
	/**
	 * Skips the default clearing before paint, so the canvas does not flicker.
	 */
	public void update(Graphics gr) { paint(gr); } // evite d'effacer a chaque fois
	
	public void paint(Graphics gr) {
		// The first paint, and any paint after a resize, rebuilds the off-screen image, then
		// clears it, simulates and draws as any other paint.
		if ((img==null)||(w!=getSize().width)||(h!=getSize().height)) {
			w=getSize().width;
			h=getSize().height;
			img=createImage(w,h);
			g=img.getGraphics();
		}
			g.setColor(Color.white); g.fillRect(0,0,w,h);
			gr.drawImage(img,0,0,this);
			if (bsimul) {
				// Cleared so later repaints (Ok, resize) reuse the same samples with new classes,
				// seuil, min or max.
				bsimul=false;
				tabres=new int[ns];
				r=new Random();
				// lance ns fois ng tirages d'une loi binomiale negative
				for (int i=0; i<ns; i++) {
					int t=0,nt=0;
					// Counts the trials needed to reach ng successes. nextDouble() lies in [0,1),
					// so each trial succeeds with probability pg. With ng=100 and pg=0.25, t is
					// close to 400 on average.
					while (nt<ng) {
						t++;
						if (r.nextDouble()<=pg) nt++;
					}
					tabres[i]=t;
					tns.setText(Integer.toString(i));
				}
				tns.setText(Integer.toString(ns));
				int ms=ns-1;
				qsort(0,ns-1);
				min=tabres[0];
				max=tabres[ms];
				cmin=min; cmax=max;
				// Keeps the range ecr non-zero, because it divides the class width and every pixel
				// position below.
				if (cmin==cmax) cmax++;
				tmin.setText(Integer.toString(cmin));
				tmax.setText(Integer.toString(cmax));
			}
			if (tabres!=null) {
				int i,j;
				// calcule les effectifs pour chaque classe
				histo=new int[classes];
				double ecr=cmax-cmin;
				// Class width is kept as a double, and each bound is computed from cmin, so the classes
				// cover exactly cmin..cmax. With cmin=350, cmax=450 and 10 classes, dcw=10, and 355
				// falls in class 0.
				double dcw=ecr/classes; // rend differentes classes flottantes
				double t=0, sc=0, t2;
				for (j=0; j<ns; j++) {
					double ar=cmin+dcw;
					t2=tabres[j]; t+=t2; sc+=(t2*t2);
					// Values below cmin, or above cmax, are counted in no class. This matters when
					// min and max are typed by hand.
					if (t2>=cmin) for (i=0; i<classes; i++) {
						if (t2<=ar) {
							histo[i]++;
							break;
						}
						ar=cmin+ecr*(i+2)/classes; // borne de la classe suivante, la derniere vaut cmax
					}
				}
				// calcule et affiche la moyenne et l'ecart-type
				moyenne=t/ns;
				// Population variance, computed as the mean of the squares minus the square of the
				// mean.
				ecartype=Math.sqrt(sc/ns-(moyenne*moyenne));
				String s="effectifs :\n";
				for (i=0; i<classes; i++) s+=histo[i]+"\t";
				tres.setText(s+"\n");
				// affiche les classes
				t2=0;
				for (i=0; i<classes; i++) if (histo[i]>t2) t2=histo[i];
				g.setColor(Color.blue);
				int t3, cw=(int)(((double)w)/classes);
				// t : echelle verticale, l'effectif maximal occupe toute la hauteur
				for (i=0, t=h/t2, t3=0; i<classes; i++) {
					t2=histo[i];
					t2*=t;
					int k=h-(int)t2;
					g.drawRect(t3,k,cw,h-k-1);
					t3+=cw;
				}
				g.drawLine(0,h-1,w,h-1);
				// calcule la mediane
				int ms=ns/2-1;
				// After the ascending sort, for even ns the two middle values are at ns/2-1 and
				// ns/2 (499 and 500 for ns=1000). For odd ns, index ms+1 = ns/2 is the single
				// middle value (2 for ns=5).
				if (ns%2==0) t=(tabres[ms]+tabres[ms+1])/2.0; else t=tabres[ms+1];
				g.setColor(Color.red);
				int k=(int)((t-cmin)*w/ecr);
				g.drawLine(k,0,k,h);
				// calcule les intervalles de confiance
				k=(int)(ns*seuil/2.0)-1;
				ms=ns-k-2;
				if (k<0) k=0;
				if (ms>=ns) ms=ns-1;
				j=tabres[k]; int ji=tabres[ms];
				k=(int)(((double)(j-cmin))*w/ecr);
				g.setColor(Color.yellow);
				g.drawLine(k,0,k,h);
				k=(int)((ji-cmin)*w/ecr);
				g.drawLine(k,0,k,h);
				
				g.setColor(Color.black);
				g.drawString("moyenne = "+sarrondi(moyenne)+" ; ecart-type = "+sarrondi(ecartype),10,10);
				g.drawString("min = "+min+" ; max = "+max+" ; médiane = "+t+" ; seuil = "+seuil+" : ["+
							j+" , "+ji+"]",10,25);
				gr.drawImage(img,0,0,this);
			}
	}
	
	private void qsort(int regb, int rege) {
		int i=regb,j=rege;
		if (rege>regb) { // => il y a vraiment besoin de trier
			int p=tabres[(regb+rege)/2];
			while(i<=j) {
				while((i<rege)&&(tabres[i]<p)) i++;
				while((j>regb)&&(tabres[j]>p)) j--;
				if (i<=j) {
					int t=tabres[i]; tabres[i]=tabres[j]; tabres[j]=t;
					i++; j--;
				}
			}
			if (regb<j) qsort(regb,j);
			if (i<rege) qsort(i,rege);
		}
	}
	
	private String sarrondi(double v) {
		if (arrondi>0) {
			v*=darrondi;
			v=Math.floor(v);
			v/=darrondi;
		}
		return new Double(v).toString();
	}
	}
	/** 
	 * Panneau de controles pour la saisie des parametres de la simulation
	 */
	protected class controles extends Panel implements ActionListener {
		static final long serialVersionUID=220215L;
		
		GridBagLayout gbl;
		GridBagConstraints gbc;
		Font f=new Font("Arial",Font.PLAIN,10);
		
		private Label ajoutlbl(String s) {
			Label l=new Label(s,Label.RIGHT);
			l.setBackground(Color.lightGray);
			l.setFont(f);
			gbl.setConstraints(l,gbc);
			return l;
		}
		private TextField ajouttf(int n) {
			TextField tf=new TextField(Integer.toString(n),10);
			tf.setFont(f);
			gbl.setConstraints(tf,gbc);
			return tf;
		}
		private TextField ajouttf(double dn) {
			TextField tf=new TextField((new Double(dn)).toString(),10);
			tf.setFont(f);
			gbl.setConstraints(tf,gbc);
			return tf;
		}
		private Button ajoutbouton(String nom) {
			Button b=new Button(nom);
			b.addActionListener(this);
			b.setFont(f);
			gbl.setConstraints(b,gbc);
			return b;
		}

		public controles() {
			gbl=new GridBagLayout();
			gbc=new GridBagConstraints();
			setLayout(gbl);
			gbc.fill=GridBagConstraints.HORIZONTAL;
			gbc.weightx=1.0; gbc.weighty=1.0;
			
			add(ajoutlbl("n = "));
			add(tng=ajouttf(ng));
			add(ajoutlbl("p = "));
			add(tpg=ajouttf(pg));
			tpg.setFont(f);
			gbl.setConstraints(tpg,gbc);
			
			add(ajoutlbl("nsimul = "));
			add(tns=ajouttf(ns));
			gbc.gridwidth=GridBagConstraints.REMAINDER;
			add(BoutonSimul=ajoutbouton("Simule"));
			gbc.gridwidth=1;
			
			add(ajoutlbl("seuil = "));
			add(tseuil=ajouttf(seuil));
			
			add(ajoutlbl("nb classes = "));
			add(tclasses=ajouttf(classes));

			gbc.gridheight=2;
			add(ok=ajoutbouton("Ok"));
			gbc.gridwidth=GridBagConstraints.REMAINDER;
			add(tres=new TextArea("",3,20));
			gbl.setConstraints(tres,gbc);
			
			gbc.gridx=0; // retour en position 0
			gbc.gridwidth=1; gbc.gridheight=1;
			add(ajoutlbl("min = "));
			gbc.gridx=1;
			add(tmin=ajouttf(cmin));
			gbc.gridx=2;
			add(ajoutlbl("max = "));
			gbc.gridx=3;
			add(tmax=ajouttf(cmax));
			
			r=new Random();
		}
		
		/**
		 * On a parse failure the previous value is kept and written back into the field.
		 */
		private double s2d(double d, TextField tf) { // recopie en test d'entree les valeurs lues
			try {d=new Double(tf.getText()).doubleValue();} catch (NumberFormatException e) {}
			tf.setText((new Double(d)).toString());
			return d;
		}
		private int s2i(int n, TextField tf) { // recopie en test d'entree les valeurs lues
			try {n=Integer.parseInt(tf.getText());} catch (NumberFormatException e) {}
			tf.setText(Integer.toString(n));
			if (n<1) n=1;
			return n;
		}
		
		public void actionPerformed(ActionEvent e) {
			if (e.getSource()==BoutonSimul) {
				ng=s2i(ng,tng); double p=s2d(pg,tpg); if (p>0) pg=p; else tpg.setText(Double.toString(pg)); ns=s2i(ns,tns); if (ns<2) ns=2;
				bsimul=true;
			} else if (e.getSource()==ok) bsimul=false;
			classes=s2i(classes,tclasses); seuil=s2d(seuil,tseuil); if (seuil>1) seuil=1; cmin=s2i(cmin,tmin); cmax=s2i(cmax,tmax);
			d.repaint();
		}

	}
	
	/**
	 * Fonction principale pour traitement en application independante
	 * @param argv non utilise
	 */
	public static void main(String argv[]) {
		int tw=800, th=800;
		estimation_n atv=new estimation_n();
		atv.ng=100; atv.pg=0.25; atv.ns=1000; atv.classes=10; atv.seuil=0.05; atv.arrondi=2;
		atv.init();
		atv.start();
		Frame f=new Frame("Loi binomiale négative");
		f.addWindowListener(new fermer());
		f.add(atv);
		f.setSize(tw,th);
		f.setVisible(true);
	}

	protected final static class fermer extends WindowAdapter { // classe pour gerer la fermeture de la fenetre
		public void windowClosing(WindowEvent e) { System.exit(0); }
	}

}
