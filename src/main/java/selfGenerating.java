/*
 * Loads an image, counts its red-channel intensities into a histogram, smooths that histogram in
 * blocks, picks a threshold from where the smoothed curve turns from falling to rising, binarizes
 * the image with it and then outlines regions. setup runs these steps once in that order, and draw
 * repeats only the edge pass each frame until a mouse click pauses it. All steps share the hist,
 * dir and maxval fields, so each step depends on the one before it.
 */
import processing.core.PApplet;

public class selfGenerating extends PApplet{
 
        int width ; //Largura da imagem
        int height; //ALtura da imagem
        String filename; //Nome do arquivo de imagem
        int[][] figure; //Array de contorno d figura
        int[] hist; //Histograma
        int[] dir; //Direcionamento da funcao de intensidades
        float maxval; //Maximo valor encontrado no hist
        int curFigureNumber; //Numero da curva encontrada
        boolean stop; //Variavel de controle
       
        public void setup(){
                    // The instance initializer at the bottom runs at construction, before setup,
                    // so width and height are already 800 and 600 here.
                    size(width,height); //Adiciona tamanho imagem
                    // Scaling every channel to 0..width makes red() return 0..800, which is used
                    // directly as a hist index; hist has width+10 slots, so 800 still fits.
                    colorMode(RGB,width); //Adiciona modo de cores
                    hist = new int[width+10]; //Armazena intensidades de preto e branco
                   
                    image(loadImage(filename),0,0); //Inicializa Imagem em 0,0
                   
                    // Order matters: the threshold needs the finished histogram, and the edge pass
                    // compares pixels that are by then only black or white.
                    histogram(); //Chama funcao de computar o histograma
                    ThresholdPoint(); //Chama a funcao que calcula o threshold de separacao
                    edgeDetection();
        }
       
        public void draw(){
               if(stop)return;
               edgeDetection();
        }
       
        public void mousePressed(){
                    if(stop) stop = false;
                    else stop = true;
        }
       
        public void histogram(){
                    for(int x=0; x < width; x++){
                                for(int y =0; y < height; y++){
                                        // For example, a pixel whose red value is 200 on the
                                        // 0..800 scale adds one to hist[200].
                                        hist[toInt(red(get(x, y)))]++;
                                }
                    }
                    // maxval is taken only over bins 0..width-1, and normalizeHistogram divides by
                    // it.
                    for(int x = 0; x < width; x++){
                                if(hist[x] > maxval) maxval = hist[x];
                    }
        }
       
        public void ThresholdPoint(){
                    mediana();
                    extractGraphDirections();
                    normalizeHistogram();
                            int i = 0;
                    // Only even bins are checked, and i ends as the last one marked 0 (a rise
                    // after a fall), or stays 0 if none is marked.
                    for(int x = 0; x < width; x +=2){
                                if(dir[x] == 0 ) i=x;
                    }
                    blackAndWhiteBinarySeparation(i);
        }
       
        public void mediana(){
                    // Each block of 20 bins is set to the midpoint of its own min and max; for
                    // example, min 10 and max 50 make all 20 bins 30. Since 800 divides by 20, no
                    // block runs past width.
                    int n = 20; //ordem do filtro
                    int  valMax, valMin; //cache comum
                    for(int i = 0; i < width; i+= n){
                                valMin = 99999999;
                                valMax = 0;
                                for(int j = i; j < n + i ; j++){
                                        if(hist[j] > valMax) valMax = hist[j];
                                        if (hist[j] < valMin)  valMin = hist[j];
                                }
                    for(int j = i; j < n + i; j++){
                        hist[j] = (valMin + valMax) / 2;
                    }
                    }
        }
       
        public void extractGraphDirections(){
                    dir = new int[width]; //Array de direcao do grafico
                            // k holds the last direction seen; it starts at 0, so leading flat
                            // bins (for example, count 0 against lastCount 0) are also marked 0.
                            int k = 0; //Cache
                            int lastCount = 0; //Cache
                    for(int x = 0; x < width;x++){
                                if(hist[x] > lastCount){
                                        // For example, counts 5, 3, 4 give dir 1, 2, 0.
                                        if(k == 2) dir[x] = 0; //Grafico tinha desclinave, agora é inclinavel
                                        else dir[x] = 1; //Tinha inclinavel e continua
                                        lastCount = hist[x];
                                        k = 1;
                                }
                                else if(hist[x] < lastCount){
                                        dir[x] = 2; //Grafico decrescente
                                        lastCount = hist[x];
                                        k = 2;
                                }
                                else dir[x] = k; // Intensidades iguais quando calculo
                    }
        }
       
        public void normalizeHistogram(){
                    for(int i = 0; i < width; i++){
                                // maxval is a float, so the division is not truncated; the tallest
                                // bin scales to height.
                                hist[i] = toInt((hist[i] / maxval) *height);
                    }
        }
       
        public void blackAndWhiteBinarySeparation(int limitePoint){
                    // With the channel range set to width, color(0) is black and color(width) is
                    // white.
                    int pretoAbsoluto = color(0); //Preto Puro
                    int brancoAbsoluto = color(width); //Branco puro
                    for(int i = 0; i < width; i++){
                                for(int j = 0; j < height; j++){
                                        // Pixels exactly at the threshold turn black.
                                        if(red(get(i, j)) > limitePoint) set(i,j,brancoAbsoluto);
                                        else set(i,j,pretoAbsoluto);
                                }
                    }
        }
       
        public void edgeDetection(){ //Detecta bordas
                    // The centre pixel sets the reference colour; because earlier passes rewrite
                    // pixels, it can change from frame to frame.
                    int color = get(width/2,height/2); //Obtem a cor do pixel central
                    int black = color(0);
                    int white = color(width);
                   
                    for(int j=1;j<height;j++){
                                for(int i=1;i<width;i++){
                                        // A pixel is marked black when its colour and that of its
                                        // right or lower neighbour differ in whether they match
                                        // the reference. Those neighbours are not yet rewritten in
                                        // this pass, since the scan goes left to right and top to
                                        // bottom. Row 0 and column 0 are never visited.
                                        if(get(i,j)!=color && get(i+1,j)==color){
                                                set(i,j,black); //Pinta borda preta
                                        }
                                        else if(get(i,j)==color && get(i+1,j)!=color){
                                                set(i,j,black);
                                        }
                                        else if(get(i,j)!=color && get(i,j+1)==color){
                                                set(i,j,black);
                                        }
                                        else if(get(i,j)==color && get(i,j+1)!=color){
                                                set(i,j,black);
                                        }
                                        else{
                                                set(i,j,white);
                                        }
                                }
                    }
        }
       
        /**
         * The cast truncates toward zero, so 3.9 becomes 3.
         */
        public int toInt(float value){ //Converte intensidade ou contagem em inteiro
                    return (int) value;
        }
       
        static public void main(String _args[]) {
                PApplet.main(new String[] { selfGenerating.class.getName() });        
        }
       
        {
                    // These values feed size, colorMode and the hist length in setup.
                    width = 800;
            height = 600;
            filename = "2.jpg";
            maxval = 0;
            curFigureNumber = 1;
            stop = false;
        }
}
