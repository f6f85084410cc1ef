int moosho_placeholder;
