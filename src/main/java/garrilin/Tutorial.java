/*
 * Builds a tutorial panel with an instruction text above a looping video, and switches its content
 * by tab number. The constructor must create the views in start before setTab(0) fills them,
 * because setTab writes into the shared textView and videoView. Callers place the view from
 * getLayout on screen and call setTab for each step, using its return value to know when the last
 * of the four tabs is shown.
 */
package garrilin;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.selvitor.sevens.R;

public class Tutorial {

    private Context context;
    private View mView;
    /**
     * Number of tabs; setTab reports the last one when tab + 1 equals this value.
     */
    private int size = 4;
    private TextView textView;
    private VideoView videoView;

    public Tutorial(Context context){

        this.context = context;

        start();

        setTab(0);

    }

    public boolean setTab(int tab){

        switch (tab){
            case 0:
                txtevideo("Para pescar, clique no baralho. Você pode organizar suas cartas arrastando-as para o lado. " +
                        "Por fim, para descartar, arraste a carta desejada para cima e solte.",
                        "android.resource://" + context.getPackageName() + "/" + R.raw.tutorial1);

                break;
            case 1:
                txtevideo("Para recolher uma carta do descarte (na sua vez), clique sobre ela.",
                        "android.resource://" + context.getPackageName() + "/" + R.raw.tutorial2);
                break;
            case 2:
                txtevideo("Para bater, dê dois cliques rápidos em alguma parte da tela vazia. " +
                                "Se você já pescou, o jogo reconhecerá o seu bate mesmo que reste uma carta para descartar. " +
                                "Você pode tentar bater com cartas da mesa mesmo que não seja sua vez. O jogo " +
                                "também reconhece quando o seu bate é com todas as cartas (duplo).",
                        "android.resource://" + context.getPackageName() + "/" + R.raw.tutorial3);
                break;
            case 3:
                // The rules tab passes a null video, which hides the video view.
                txtevideo("As regras da cacheta são simples: Você deve encaixar pelo menos 9 cartas em jogos de trincas e sequências, que tenham pelo menos 3 cartas." +
                        "\n\nUma trinca são 3 cartas de mesmo valor e naipes diferentes. A essas trincas podem ser adicionadas cartas dublés, porém o quarto naipe não é válido." +
                        "\n\nUma sequência são 3 ou mais cartas de mesmo naipe e valores sequenciais. O ás conta abaixo do 2 e acima do K." +
                        "\n\nO coringa serve como qualquer outra carta do jogo, podendo ser utilizado em sequências e em trincas. Só pode ser utilizado 1 coringa por sequência/trinca." +
                        "\n\nVocê começa o jogo com 5 pontos, e quando alguém que não você bater, você perde pontos: 1 ponto em caso de bate com 9 cartas, " +
                        "e 2 se o jogador colocar todas as 10 cartas em jogos." +
                        "\n\nQuem chega a 0 pontos é eliminado, e o vencedor é o último a ter pontos.",
                        null);
                break;
        }

        // True only for tab 3 while size is 4; tab numbers outside 0..3 change nothing on screen
        // and return false.
        return tab+1 == size;
    }

    public View getLayout(){
        return mView;
    }

    /**
     * Sets the text, then either plays the given video and shows the view, or hides it with GONE
     * so it takes no space.
     */
    private void txtevideo(String text,String video){

        textView.setText(text);

        if(video!=null) {

            videoView.setVideoPath(video);
            videoView.start();
            videoView.setVisibility(View.VISIBLE);

        }else videoView.setVisibility(View.GONE);

    }

    private void start(){

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        // A RelativeLayout wraps the vertical LinearLayout, and getLayout returns this wrapper.
        mView = new RelativeLayout(context);
        ((RelativeLayout)mView).addView(root);

        textView = new TextView(context);
        textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        textView.setPadding(8,8,8,8);

        root.addView(textView);

        videoView = new VideoView(context);

        // Attaches playback controls to the video.
        MediaController myMediaController = new MediaController(context);
        videoView.setMediaController(myMediaController);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Every prepared video loops, so a tab's clip repeats until another tab sets a new
                // path.
                mp.setLooping(true);
            }
        });

        root.addView(videoView);

    }

}
