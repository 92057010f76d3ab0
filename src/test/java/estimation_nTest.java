/*
 * Drives the estimation_n applet through the real AWT window that main() builds, under Xvfb. Each
 * read or write of its fields runs on the AWT event thread through edt, and attend polls a
 * condition until it holds. demarre finds the window by its title, takes the applet from it and
 * waits for the first simulation. presse, tape and echantillons then feed input or known samples
 * and wait for a new result text. ferme disposes every frame after each test, so the next demarre
 * finds only the new window.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.swing.DebugGraphics;
import org.junit.After;
import org.junit.Test;

/**
 * Tests sous Xvfb, par le programme tel que main() l'assemble
 */
public class estimation_nTest {
	/**
	 * Applet under test, set by demarre from the frame's first component.
	 */
	estimation_n a;
	Frame f;

	static <T> T edt(Callable<T> c) throws Exception { // lit et agit dans le fil d'AWT
		// Exceptions thrown inside c come back wrapped in an ExecutionException, and a missed
		// deadline throws TimeoutException, so either one fails the test.
		FutureTask<T> t=new FutureTask<>(c); EventQueue.invokeLater(t); return t.get(20,TimeUnit.SECONDS); // un fil d'AWT bloque fait echouer le test
	}
	static void attend(Callable<Boolean> c) throws Exception {
		// Checks every 50 ms, each check on the AWT thread, and fails once 20 s have passed
		// without the condition holding.
		for (long fin=System.currentTimeMillis()+20000; !edt(c); Thread.sleep(50))
			assertTrue("attente trop longue", System.currentTimeMillis()<fin);
	}
	void demarre() throws Exception {
		estimation_n.main(new String[0]);
		// f stays null until the window is showing, so attend keeps retrying; if several showing
		// frames match, the last one found is kept.
		attend(() -> {for (Frame x : Frame.getFrames()) if (x.isShowing()&&x.getTitle().equals("Loi binomiale négative")) f=x; return f!=null;});
		a=(estimation_n)f.getComponent(0);
		attend(() -> a.tabres!=null); // la premiere simulation est faite
	}
	void tape(TextField tf, String s) throws Exception { edt(() -> {tf.setText(s); return null;}); }
	void presse(Button b) throws Exception {
		// Clearing tres in the same AWT task as the dispatch means the wait below can only succeed
		// on text written after this press, not on old text.
		edt(() -> {a.tres.setText(""); b.dispatchEvent(new ActionEvent(b,ActionEvent.ACTION_PERFORMED,b.getLabel())); return null;});
		attend(() -> !a.tres.getText().isEmpty());
	}
	void echantillons(int... t) throws Exception { // echantillons connus
		// ns is set along with tabres so the count matches the injected array; no simulation runs.
		edt(() -> {a.tabres=t; a.ns=t.length; return null;});
	}
	static int somme(String effectifs) {
		int s=0;
		// Drops the prefix, then splits on tabs and newlines; for "effectifs :\n3\t3\t\n" this
		// gives 3+3=6.
		for (String x : effectifs.substring("effectifs :".length()).trim().split("\\s+")) s+=Integer.parseInt(x);
		return s;
	}

	@After public void ferme() throws Exception {
		edt(() -> {for (Frame x : Frame.getFrames()) x.dispose(); return null;});
	}

	@Test public void demarrage() throws Exception {
		demarre();
		assertEquals("100 0.25 1000 0.05 10", edt(() -> a.tng.getText()+" "+a.tpg.getText()+" "+a.tns.getText()+" "+a.tseuil.getText()+" "+a.tclasses.getText()));
	}

	@Test public void dessineAuDemarrageEtApresRedimension() throws Exception {
		demarre();
		String effectifs=edt(() -> a.tres.getText());
		assertEquals(1000, somme(effectifs));
		assertEquals(edt(() -> Integer.toString(a.tabres[0])), edt(() -> a.tmin.getText()));
		edt(() -> {a.tres.setText(""); f.setSize(600,500); return null;});
		// Waits until the smaller size has been applied and the same counts have been written
		// again.
		attend(() -> a.d.getWidth()<700&&a.tres.getText().equals(effectifs));
		// The drawing image must follow the panel's new width.
		assertEquals(edt(() -> a.d.getWidth()), edt(() -> a.d.img.getWidth(null)));
	}

	@Test public void simule() throws Exception {
		demarre();
		tape(a.tng,"5"); tape(a.tpg,"0.5"); tape(a.tns,"200");
		presse(a.BoutonSimul);
		int[] t=edt(() -> a.tabres);
		assertEquals(200, t.length);
		for (int i=1; i<t.length; i++) assertTrue(t[i-1]<=t[i]);
		// Because the samples are sorted, min and max must show the first and last values.
		assertEquals(t[0]+" "+t[199], edt(() -> a.tmin.getText()+" "+a.tmax.getText()));
		assertEquals(200, somme(edt(() -> a.tres.getText())));
		tape(a.tpg,"1"); tape(a.tns,"50");
		presse(a.BoutonSimul); // p=1 : chaque tirage reussit, il faut n tirages
		for (int x : edt(() -> a.tabres)) assertEquals(5, x);
		assertEquals("effectifs :\n50\t0\t0\t0\t0\t0\t0\t0\t0\t0\t\n", edt(() -> a.tres.getText()));
	}

	@Test public void okReclasseLesMemesEchantillons() throws Exception {
		demarre();
		echantillons(1,2,3,4,5,6,7,8,9,10);
		int[] t=edt(() -> a.tabres);
		tape(a.tclasses,"2"); tape(a.tmin,"3"); tape(a.tmax,"8");
		presse(a.ok); // 1, 2, 9 et 10 hors de min..max
		// Values 3 to 8 are six samples, split into two classes of 3.
		assertEquals("effectifs :\n3\t3\t\n", edt(() -> a.tres.getText()));
		// The same array object must still be there, which shows that ok regroups the samples
		// without running a new simulation.
		assertSame(t, edt(() -> a.tabres));
	}

	@Test public void maxCompteDansLaDerniereClasse() throws Exception {
		demarre();
		echantillons(1,2,3,4);
		tape(a.tclasses,"10"); tape(a.tmin,"1"); tape(a.tmax,"4");
		presse(a.ok);
		// The value equal to max must be counted, so all 4 samples appear.
		assertEquals(4, somme(edt(() -> a.tres.getText())));
	}

	@Test public void saisieFautive() throws Exception {
		demarre();
		tape(a.tng,"x"); tape(a.tpg,"0,3"); tape(a.tns,"1"); tape(a.tclasses,"0");
		presse(a.BoutonSimul);
		// "x" and "0,3" leave ng and pg and their fields unchanged, ns=1 ends up as 2 samples, and
		// 0 classes becomes 1.
		assertEquals("100 100 0.25 0.25 2 2 1", edt(() -> a.ng+" "+a.tng.getText()+" "+a.pg+" "+a.tpg.getText()+" "+a.tabres.length+" "+a.tns.getText()+" "+a.classes));
		assertEquals(2, somme(edt(() -> a.tres.getText())));
		tape(a.tpg,"0"); // p nul : n succes jamais atteints, p garde sa valeur
		presse(a.BoutonSimul);
		assertEquals("0.25 0.25", edt(() -> a.pg+" "+a.tpg.getText()));
	}

	@Test public void reglesDuDessin() throws Exception {
		demarre();
		List<String> ecrit=new ArrayList<>();
		// Records every string drawn, in order, so ecrit.get(0) and ecrit.get(1) are the first two
		// text lines of the drawing.
		edt(() -> {a.d.g=new DebugGraphics(a.d.g) { public void drawString(String s, int x, int y) {ecrit.add(s); super.drawString(s,x,y);} }; return null;});
		echantillons(1,2,4); // moyenne 2.333, ecart-type 1.247 coupes a 2 decimales
		tape(a.tmin,"1"); tape(a.tmax,"4");
		presse(a.ok);
		assertEquals("moyenne = 2.33 ; ecart-type = 1.24", edt(() -> ecrit.get(0)));
		assertTrue(edt(() -> ecrit.get(1)).endsWith("médiane = 2.0 ; seuil = 0.05 : [1 , 4]"));
		int[] t=new int[40];
		for (int i=0; i<40; i++) t[i]=i+1;
		echantillons(t);
		edt(() -> {ecrit.clear(); return null;});
		tape(a.tseuil,"0.1"); tape(a.tmax,"40");
		presse(a.ok);
		// Median 20.5 is the mean of the two middle samples, 20 and 21.
		assertEquals("moyenne = 20.5 ; ecart-type = 11.54", edt(() -> ecrit.get(0)));
		assertTrue(edt(() -> ecrit.get(1)).endsWith("médiane = 20.5 ; seuil = 0.1 : [2 , 38]"));
	}

	@Test public void parametresDeLApplet() throws Exception {
		Map<String,String> p=new HashMap<>();
		AppletStub hote=new AppletStub() {
			public boolean isActive() {return true;}
			public URL getDocumentBase() {return null;}
			public URL getCodeBase() {return null;}
			public String getParameter(String nom) {return p.get(nom);}
			public AppletContext getAppletContext() {return null;}
			public void appletResize(int w, int h) {}
		};
		p.put("ng","50"); p.put("pg","0.3"); p.put("ns","500"); p.put("seuil","0.1"); p.put("classes","8"); p.put("arrondi","3");
		// Built without main; the stub passes the map's values as applet parameters, which init
		// reads.
		estimation_n b=new estimation_n(); b.setStub(hote); b.init();
		// With arrondi 3 the test expects darrondi to be 1000.0.
		assertEquals("50 0.3 500 0.1 8 3 1000.0", b.ng+" "+b.pg+" "+b.ns+" "+b.seuil+" "+b.classes+" "+b.arrondi+" "+b.darrondi);
		assertEquals("50 0.3 500 0.1 8", b.tng.getText()+" "+b.tpg.getText()+" "+b.tns.getText()+" "+b.tseuil.getText()+" "+b.tclasses.getText());
		p.clear(); p.put("pg","1.5"); p.put("seuil","-2"); p.put("ns","1"); p.put("classes","x"); p.put("arrondi","0");
		b=new estimation_n(); b.setStub(hote); b.init();
		// Expected corrections: missing ng gives 1, pg 1.5 gives 1.0, ns 1 gives 2, seuil -2 gives
		// 0.0, classes "x" gives 1 and arrondi 0 gives 1.
		assertEquals("1 1.0 2 0.0 1 1", b.ng+" "+b.pg+" "+b.ns+" "+b.seuil+" "+b.classes+" "+b.arrondi);
		p.put("pg","0"); b=new estimation_n(); b.setStub(hote); b.init();
		assertEquals(1.0, b.pg, 0); // p nul bloquerait la simulation
	}
}
