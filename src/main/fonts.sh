#!/usr/bin/env bash
# The build's copy of the fonts that CadFontSpec names (fonts/<family><suffix>.ttf) into
# src/main/assets/fonts, from Debian's font packages (.ci/run installs them). A family that no
# package has gets a copy of the nearest family one has, under its own name. Nothing is drawn or
# fetched. Run by pom.xml in generate-resources: fonts.sh <project dir>
out=$(cd "${1:-.}" && pwd)/src/main/assets/fonts
mkdir -p "$out" && cd /usr/share/fonts || exit 1
missing=0
# family, folder, then the files for regular, bold, italic and bold italic (- where CadFontSpec
# names no such style); or family and a family above whose files it takes
declare -A rows
while read -r family folder regular bold italic bolditalic; do
  case $family in ''|'#'*) continue ;; esac
  [ -z "$regular" ] && read -r folder regular bold italic bolditalic <<< "${rows[$folder]}"
  rows[$family]="$folder $regular $bold $italic $bolditalic"
  case $family in
    RobotoBlack|RobotoLight|RobotoCondensedLight|NunitoExtraBold) names=(-Regular - -Italic -) ;;
    DejaVuSerif) names=('' -Bold -Italic -BoldItalic) ;;
    DejaVu*) names=('' -Bold -Oblique -BoldOblique) ;;
    *) names=(-Regular -Bold -Italic -BoldItalic) ;;
  esac
  files=("$regular" "$bold" "$italic" "$bolditalic")
  for i in 0 1 2 3; do
    [ "${names[i]}" = - ] && continue
    if [ -f "$folder/${files[i]}" ]; then
      cp -u "$folder/${files[i]}" "$out/$family${names[i]}.ttf" || missing=1
    else
      echo "fonts.sh: $folder/${files[i]} is missing (the font packages in .ci/run)" >&2; missing=1
    fi
  done
done <<'EOF'
LiberationSans truetype/liberation2 LiberationSans-Regular.ttf LiberationSans-Bold.ttf LiberationSans-Italic.ttf LiberationSans-BoldItalic.ttf
LiberationSerif truetype/liberation2 LiberationSerif-Regular.ttf LiberationSerif-Bold.ttf LiberationSerif-Italic.ttf LiberationSerif-BoldItalic.ttf
LiberationMono truetype/liberation2 LiberationMono-Regular.ttf LiberationMono-Bold.ttf LiberationMono-Italic.ttf LiberationMono-BoldItalic.ttf
LiberationSansNarrow truetype/liberation LiberationSansNarrow-Regular.ttf LiberationSansNarrow-Bold.ttf LiberationSansNarrow-Italic.ttf LiberationSansNarrow-BoldItalic.ttf
DejaVuSans truetype/dejavu DejaVuSans.ttf DejaVuSans-Bold.ttf DejaVuSans-Oblique.ttf DejaVuSans-BoldOblique.ttf
DejaVuSansMono truetype/dejavu DejaVuSansMono.ttf DejaVuSansMono-Bold.ttf DejaVuSansMono-Oblique.ttf DejaVuSansMono-BoldOblique.ttf
DejaVuSansCondensed truetype/dejavu DejaVuSansCondensed.ttf DejaVuSansCondensed-Bold.ttf DejaVuSansCondensed-Oblique.ttf DejaVuSansCondensed-BoldOblique.ttf
DejaVuSerif truetype/dejavu DejaVuSerif.ttf DejaVuSerif-Bold.ttf DejaVuSerif-Italic.ttf DejaVuSerif-BoldItalic.ttf
Arimo truetype/croscore Arimo-Regular.ttf Arimo-Bold.ttf Arimo-Italic.ttf Arimo-BoldItalic.ttf
Cousine truetype/croscore Cousine-Regular.ttf Cousine-Bold.ttf Cousine-Italic.ttf Cousine-BoldItalic.ttf
Carlito truetype/crosextra Carlito-Regular.ttf Carlito-Bold.ttf Carlito-Italic.ttf Carlito-BoldItalic.ttf
Roboto truetype/roboto/unhinted/RobotoTTF Roboto-Regular.ttf Roboto-Bold.ttf Roboto-Italic.ttf Roboto-BoldItalic.ttf
RobotoBlack truetype/roboto/unhinted/RobotoTTF Roboto-Black.ttf - Roboto-BlackItalic.ttf -
RobotoLight truetype/roboto/unhinted/RobotoTTF Roboto-Light.ttf - Roboto-LightItalic.ttf -
RobotoCondensed truetype/roboto/unhinted RobotoCondensed-Regular.ttf RobotoCondensed-Bold.ttf RobotoCondensed-Italic.ttf RobotoCondensed-BoldItalic.ttf
RobotoCondensedLight truetype/roboto/unhinted RobotoCondensed-Light.ttf - RobotoCondensed-LightItalic.ttf -
Lato truetype/lato Lato-Regular.ttf Lato-Bold.ttf Lato-Italic.ttf Lato-BoldItalic.ttf
OpenSans truetype/open-sans OpenSans-Regular.ttf OpenSans-Bold.ttf OpenSans-Italic.ttf OpenSans-BoldItalic.ttf
OpenSansCondensed truetype/open-sans OpenSans-CondLight.ttf OpenSans-CondBold.ttf OpenSans-CondLightItalic.ttf OpenSans-CondBold.ttf
NotoSans truetype/noto NotoSans-Regular.ttf NotoSans-Bold.ttf NotoSans-Italic.ttf NotoSans-BoldItalic.ttf
NotoSerif truetype/noto NotoSerif-Regular.ttf NotoSerif-Bold.ttf NotoSerif-Italic.ttf NotoSerif-BoldItalic.ttf
NotoSansDisplay truetype/noto NotoSansDisplay-Regular.ttf NotoSansDisplay-Bold.ttf NotoSansDisplay-Italic.ttf NotoSansDisplay-BoldItalic.ttf
NotoSerifDisplay truetype/noto NotoSerifDisplay-Regular.ttf NotoSerifDisplay-Bold.ttf NotoSerifDisplay-Italic.ttf NotoSerifDisplay-BoldItalic.ttf
NotoSansCondensed truetype/noto NotoSans-Condensed.ttf NotoSans-CondensedBold.ttf NotoSans-CondensedItalic.ttf NotoSans-CondensedBoldItalic.ttf
NotoSerifCondensed truetype/noto NotoSerif-Condensed.ttf NotoSerif-CondensedBold.ttf NotoSerif-CondensedItalic.ttf NotoSerif-CondensedBoldItalic.ttf
NotoSansExtraCondensed truetype/noto NotoSans-ExtraCondensed.ttf NotoSans-ExtraCondensedBold.ttf NotoSans-ExtraCondensedItalic.ttf NotoSans-ExtraCondensedBoldItalic.ttf
NotoSerifExtraCondensed truetype/noto NotoSerif-ExtraCondensed.ttf NotoSerif-ExtraCondensedBold.ttf NotoSerif-ExtraCondensedItalic.ttf NotoSerif-ExtraCondensedBoldItalic.ttf
NotoSansDisplayCondensed truetype/noto NotoSansDisplay-Condensed.ttf NotoSansDisplay-CondensedBold.ttf NotoSansDisplay-CondensedItalic.ttf NotoSansDisplay-CondensedBoldItalic.ttf
NotoSerifDisplayCondensed truetype/noto NotoSerifDisplay-Condensed.ttf NotoSerifDisplay-CondensedBold.ttf NotoSerifDisplay-CondensedItalic.ttf NotoSerifDisplay-CondensedBoldItalic.ttf
Inter opentype/inter Inter-Regular.otf Inter-Bold.otf Inter-Italic.otf Inter-BoldItalic.otf
EBGaramond truetype/ebgaramond EBGaramond12-Regular.ttf EBGaramond12-Bold.ttf EBGaramond12-Italic.ttf EBGaramond12-Bold.ttf
CADISO truetype/osifont osifont.ttf osifont.ttf osifont.ttf osifont.ttf
# no package has these families: the nearest one that a package has, under their names
CADSimplex CADISO
CADRomant LiberationSerif
RobotoMono DejaVuSansMono
IBMPlexSans Roboto
IBMPlexSerif NotoSerif
IBMPlexMono Cousine
Montserrat Lato
Rubik truetype/lato Lato-Medium.ttf Lato-Bold.ttf Lato-MediumItalic.ttf Lato-BoldItalic.ttf
Nunito Lato
NunitoExtraBold truetype/lato Lato-Heavy.ttf - Lato-HeavyItalic.ttf -
Exo2 Roboto
Merriweather NotoSerif
FiraSans OpenSans
FiraSansCondensed NotoSansCondensed
FiraSansExtraCondensed NotoSansExtraCondensed
SourceSans3 OpenSans
SourceSerif4 NotoSerif
SourceSerif4Display NotoSerifDisplay
EOF
exit $missing
